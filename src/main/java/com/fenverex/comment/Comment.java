package com.fenverex.comment;

/** One comment on an item: who wrote it and what it says. */
public class Comment {
    private String userName;
    private String commentText;

    public Comment(String userName, String commentText) {
        this.userName = userName;
        this.commentText = commentText;
    }

    public String getUserName() {
        return userName;
    }

    public String getCommentText() {
        return commentText;
    }
}
