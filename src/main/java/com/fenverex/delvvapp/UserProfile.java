/*
 * Loads the signed-in user's profile in the background and builds the app's topic catalogue.
 * fetchProfile stores the context and starts a RetrieveUserTask on the thread pool. Its
 * doInBackground fills the static InMobi interest map, requests the profile with the saved cookie,
 * and parses the JSON with Jackson into keywords, topics, collections and account fields. It then
 * parses the bundled TOPIC_STR into headers, subitems, images, ids and all_topics. onPostExecute
 * runs on the main thread: it sets populated, runs the fetch callback and posts every queued
 * whenPopulated callback to the main looper. addTopic later prepends topics and refreshes the
 * topic list adapter held in FenverexGlobals.
 */
package com.fenverex.delvvapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.inmobi.commons.InMobi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The public fields below are written from the background task's thread. UI code should read the
 * list fields only after populated is true, because they stay null until a fetch completes.
 */
public class UserProfile {
    
    /**
     * Maps lowercase topic names to InMobi interest labels, for example "video games" to "Gamer".
     * It is static and is refilled by each RetrieveUserTask run with the same 32 entries; put on
     * an existing key overwrites it. It is empty until the first task's doInBackground starts, so
     * addTopic calls before then find no match.
     */
    public static LinkedHashMap<String, String> InMobiInterestMap = new LinkedHashMap<>();

    static String TAG = "UserProfile";
    
    // True if profile was received and all fields are set
    public boolean populated;
    
    // Name of the user
    public String name;
    
    // Age of the user
    public int age;
    
    // Gender of the user
    public String gender;
        
    // Email of the user
    public String email;
    
    // User description
    public String description;
            
    // User's password
    public String password;
    
    // First time user
    public boolean first_time;
            
    // A list of tags associated with the user
    public ArrayList<Topic> topics = null;
    
    // A list of keywords associated with the user
    public ArrayList<String> keywords = null;
    
    // A list of tags associated with the user
    public ArrayList<Topic> collections = null;

    public ArrayList<RowItem> favorites = null;
    
    /**
     * Set by fetchProfile before the task starts. The task reads it for the cookie, the UI-variant
     * preference and the analytics tracker.
     */
    public Context ctx;
    
    /**
     * Filled during parsing from the part of the email before the first '@'. onPostExecute copies
     * it into name. It stays "" when the profile lacks an email or a name.
     */
    String f_name = "";
    
    String l_name = "";
    
    /**
     * Callbacks that whenPopulated queued before the profile arrived. onPostExecute posts them to
     * the main looper and then clears the list.
     */
    public List<Runnable> pendingCallbacks;
    
    // A list of all tags on the app
    public ArrayList<Topic> all_topics = null;
    
    // Topic headers
    public ArrayList<String> headers = null;
    
    // Topic subitems
    public ArrayList<ArrayList<String>> subitems = null;

    // Topic images in the same format
    public ArrayList<ArrayList<String>> topic_images = null;
    
    /**
     * Parallel to subitems and topic_images: topic_ids.get(i).get(j) is the id of
     * subitems.get(i).get(j). all_topics is built by walking the three lists together.
     */
    public ArrayList<ArrayList<Integer>> topic_ids = null;
    
    
    // List of popular keywords
    public ArrayList<String> popular_keywords = null;
    
    /**
     * Starts unpopulated with an empty callback queue. Every list field stays null until a fetch
     * finishes, so callers wait through whenPopulated.
     */
    public UserProfile() {
        populated = false;
        pendingCallbacks = new ArrayList<Runnable>();
    }

    // Retrieve user profile based on the cookie string
	public void fetchProfile(Context ctx) {
		// Passes no callback, so completion is seen only through whenPopulated or the populated
		// flag.
		fetchProfile(null, ctx);
	}
	
	/**
	 * Returns at once. The callback runs later on the main thread, after onPostExecute has copied
	 * the fields and set populated.
	 */
	public void fetchProfile(Runnable callback, Context ctx) {

		// Stored before the task starts because doInBackground reads ctx for the cookie, and the
		// retry path in onPostExecute passes it on again.
		this.ctx = ctx;
		
		Log.d(TAG, "UserProfile object created");

		RetrieveUserTask rut = new RetrieveUserTask();
	
		rut.callback = callback;
		
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
		// the default serial queue. The single Void argument is ignored by doInBackground.
		rut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
	}
	
	/**
	 * When the profile is already loaded, r runs at once on the caller's thread. Otherwise it is
	 * queued and later posted to the main looper. A null r throws when run directly and is skipped
	 * when queued.
	 */
	public void whenPopulated(Runnable r) {
		if(populated) {
			r.run();
		}
		else {
			synchronized(this) {
				pendingCallbacks.add(r);
			}
		}
	}
	
    /**
     * Inserts at index 0 so the newest topic comes first. topics must already be set by a finished
     * fetch; before that it is null and add throws.
     */
    public void addTopic(Topic t) {
        topics.add(0, t);
        
        Log.i("InMobi", "Glean - add Topic " + t.name);
        
        // The lookup lowercases the name to match the lowercase keys, so "Video Games" finds
        // "Gamer" and "Health" finds "Fitness".
        if(InMobiInterestMap.containsKey(t.name.toLowerCase())) {
        	Log.i("InMobi", "setting interest: " + t.name + " to inmobi's : " + InMobiInterestMap.get(t.name.toLowerCase()));
        	InMobi.setInterests(InMobiInterestMap.get(t.name.toLowerCase()));
        }

        // If the topic page is active, refresh it
        FenverexGlobals globals =  FenverexGlobals.getInstance();
        // The adapter is null when no topic page is active. Otherwise notifyDataSetChanged makes
        // the open page redraw with the new first item.
        if (globals.topic_view_adapter != null)
            globals.topic_view_adapter.notifyDataSetChanged();
    }
    
    public String convertStreamToString(java.io.InputStream is) {
    	String s = "";
        try {
        	// The \A delimiter matches only at the start of input, so next() returns the whole
        	// stream as one token. An empty stream has no token, so next() throws
        	// NoSuchElementException and the method returns "".
        	s = new Scanner(is).useDelimiter("\\A").next();
        }
        catch(NoSuchElementException e) {
        	
        }
        return s;
    }
	
	/**
	 * Bundled topic catalogue with ten headings. For each heading index i, subitems holds names,
	 * topic_images holds image URLs and topic_ids holds ids, all the same length: 3, 3, 5, 10, 10,
	 * 5, 5, 10, 5 and 2, for 58 topics. For example, heading 1, Health, pairs Health, Fitness and
	 * Nutrition with ids 113, 114 and 115. popular_topics is a flat list with repeats such as
	 * Outdoors and Crafts.
	 */
	static String TOPIC_STR = "{\"topic_images\": [[\"http://cdn.example/topic_images/Gaming.jpg\", \"http://cdn.example/topic_images/Video Games.jpg\", \"http://cdn.example/topic_images/Mobile Games.jpg\"], " +
      "[\"http://cdn.example/topic_images/Health.jpg\", \"http://cdn.example/topic_images/Fitness.jpg\", \"http://cdn.example/topic_images/Nutrition.jpg\"], " +
      "[\"http://cdn.example/topic_images/Humor.jpg\", \"http://cdn.example/topic_images/Music.jpg\", \"http://cdn.example/topic_images/Television.jpg\", \"http://cdn.example/topic_images/Movies.jpg\", \"http://cdn.example/topic_images/Books.jpg\"], " +
      "[\"http://cdn.example/topic_images/Travel.jpg\", \"http://cdn.example/topic_images/Fashion.jpg\", \"http://cdn.example/topic_images/Dating.jpg\", \"http://cdn.example/topic_images/LGBT.jpg\", \"http://cdn.example/topic_images/Nightlife.jpg\", \"http://cdn.example/topic_images/Religion.jpg\", \"http://cdn.example/topic_images/Politics.jpg\", \"http://cdn.example/topic_images/Education.jpg\", \"http://cdn.example/topic_images/Celebrities.jpg\", \"http://cdn.example/topic_images/Memes.png\"], " +
      "[\"http://cdn.example/topic_images/Dining.jpg\", \"http://cdn.example/topic_images/Wine.jpg\", \"http://cdn.example/topic_images/Food & Cooking.jpg\", \"http://cdn.example/topic_images/Parenting.jpg\", \"http://cdn.example/topic_images/Pets.jpg\", \"http://cdn.example/topic_images/Auto.jpg\", \"http://cdn.example/topic_images/Family.jpg\", \"http://cdn.example/topic_images/Home.jpg\", \"http://cdn.example/topic_images/Gardening.jpg\", \"http://cdn.example/topic_images/Weddings.jpg\"], " +
      "[\"http://cdn.example/topic_images/Design.jpg\", \"http://cdn.example/topic_images/Art.jpg\", \"http://cdn.example/topic_images/Photography.jpg\", \"http://cdn.example/topic_images/History.jpg\", \"http://cdn.example/topic_images/Architecture.jpg\"], " +
      "[\"http://cdn.example/topic_images/Sports.jpg\", \"http://cdn.example/topic_images/Soccer.jpg\", \"http://cdn.example/topic_images/Football.jpg\", \"http://cdn.example/topic_images/Basketball.jpg\", \"http://cdn.example/topic_images/Baseball.jpg\"], " +
      "[\"http://cdn.example/topic_images/Productivity.jpg\", \"http://cdn.example/topic_images/Technology.jpg\", \"http://cdn.example/topic_images/Gadgets.jpg\", \"http://cdn.example/topic_images/Science.jpg\", \"http://cdn.example/topic_images/Environment.jpg\", \"http://cdn.example/topic_images/Social Media.jpg\", \"http://cdn.example/topic_images/Space & Astronomy.jpg\", \"http://cdn.example/topic_images/Mobile.jpg\", \"http://cdn.example/topic_images/Software Development.png\", \"http://cdn.example/topic_images/Web Design.jpg\"], " +
      "[\"http://cdn.example/topic_images/Business.jpg\", \"http://cdn.example/topic_images/Finance.jpg\", \"http://cdn.example/topic_images/Shopping.jpg\", \"http://cdn.example/topic_images/Real Estate.jpg\", \"http://cdn.example/topic_images/Entrepreneurship.jpg\"], " +
      "[\"http://cdn.example/topic_images/Nature.jpg\", \"http://cdn.example/topic_images/Animals.jpg\"]], " +
      "\"subitems\": [[\"Gaming\", \"Video Games\", \"Mobile Games\"], " +
      "[\"Health\", \"Fitness\", \"Nutrition\"], " +
      "[\"Humor\", \"Music\", \"Television\", \"Movies\", \"Books\"], " +
      "[\"Travel\", \"Fashion\", \"Dating\", \"LGBT\", \"Nightlife\", \"Religion\", \"Politics\", \"Education\", \"Celebrities\", \"Memes\"], " +
      "[\"Dining\", \"Wine\", \"Food & Cooking\", \"Parenting\", \"Pets\", \"Auto\", \"Family\", \"Home\", \"Gardening\", \"Weddings\"], " +
      "[\"Design\", \"Art\", \"Photography\", \"History\", \"Architecture\"], " +
      "[\"Sports\", \"Soccer\", \"Football\", \"Basketball\", \"Baseball\"], " +
      "[\"Productivity\", \"Technology\", \"Gadgets\", \"Science\", \"Environment\", \"Social Media\", \"Space & Astronomy\", \"Mobile\", \"Software Development\", \"Web Design\"], " +
      "[\"Business\", \"Finance\", \"Shopping\", \"Real Estate\", \"Entrepreneurship\"], " +
      "[\"Nature\", \"Animals\"]], " +
      "\"popular_topics\": [\"Animals\", \"Bird Watching\", \"Birds\", \"Cats\", \"Dogs\", \"Exotic Pets\", \"Fish\", \"Pets\", \"Outdoors\", \"Agriculture\", \"Camping\", \"Climbing\", \"Environment\", \"Forestry\", \"Hiking\", \"Nature\", \"Outdoors\", \"Scouting\", \"Survivalist\", \"Advertising\", \"Architecture\", \"C.A.D.\", \"Computer Graphics\", \"Design\", \"Desktop Publishing\", \"Graphic Design\", \"Web Design\", \"Industrial Design\", \"Photoshop\", \"Art History\", \"Arts\", \"Drawing\", \"Fine Art\", \"Painting\", \"Photography\", \"Postmodernism\", \"Sculpting\", \"Performing Art\", \"Ballet\", \"Dancing\", \"Live Theatre\", \"Musicals\", \"Business\", \"Career planning\", \"Consumer Info\", \"Entrepreneurship\", \"Home Business\", \"Management/HR\", \"Marketing\", \"Continuing Education\", \"Education\", \"Homeschooling\", \"Library Resources\", \"Research\", \"Self Improvement\", \"University/College\", \"Finance\", \"Accounting\", \"Banking\", \"Capitalism\", \"Daytrading\", \"Economics\", \"Financial planning\", \"Insurance\", \"Investing\", \"Mutual Funds\", \"Options/Futures\", \"Real Estate\", \"Taxation\", \"Crafts\", \"Antiques\", \"Christmas\", \"Collecting\", \"Crafts\", \"Crochet\", \"Dolls/Puppets\", \"Knitting\", \"Memorabilia\", \"Quilting\", \"Scrapbooking\", \"Sewing\", \"Woodworking\", \"Bargains/Coupons\", \"Beauty\", \"Clothing\", \"Ecommerce\", \"Fashion\", \"Jewelry\", \"Shopping\", \"Genetics and Biology\", \"Anatomy\", \"Biomechanics\", \"Biotech\", \"Cognitive Science\", \"Evolution\", \"Genetics\", \"Microbiology\", \"Neuroscience\", \"Pharmacology\", \"Physiology\", \"Health Conditions\", \"AIDS\", \"Aging\", \"Arthritis\", \"Asthma\", \"Brain Disorders\", \"Cancer\", \"Diabetes\", \"Disabilities\", \"Eating Disorders\", \"Glaucoma\", \"Heart Conditions\", \"Learning Disorders\", \"Substance Abuse\", \"Health Solutions\", \"Alternative Health\", \"Antiaging\", \"Dentistry\", \"Doctors/Surgeons\", \"Ergonomics\", \"Health\", \"Kinesiology\", \"Medical Science\", \"Mental Health\", \"Nursing\", \"Physical Therapy\", \"Psychiatry\", \"Psychology\", \"Sexual Health\", \"Weight Loss\", \"Alternative Culture\", \"Alternative News\", \"Bisexual Culture\", \"Conspiracies\", \"Counterculture\", \"Crime\", \"Drugs\", \"Forensics\", \"Gay Culture\", \"Goth Culture\", \"Hedonism\", \"Lefthanded\", \"Lesbian Culture\", \"Paranormal\", \"Subculture\", \"Tattoos/Piercing\", \"American History\", \"Ancient History\", \"Anthropology\", \"Archaeology\", \"Classical Studies\", \"Cold War\", \"History\", \"Medieval History\", \"Philosophy\", \"World Culture\", \"Africa\", \"African Americans\", \"Asia\", \"Australia\", \"Brazil\", \"Canada\", \"Caribbean\", \"Central America\", \"China\", \"Culture/Ethnicity\", \"Eastern Studies\", \"Europe\", \"France\", \"Geography\", \"Germany\", \"India\", \"Iraq\", \"Ireland\", \"Israel\", \"Italy\", \"Japan\", \"Korea\", \"Linguistics\", \"Mexico\", \"Middle East\", \"Native Americans\", \"Netherlands\", \"New York\", \"Oceania\", \"Russia\", \"South America\", \"Spain\", \"Terrorism\", \"UK\", \"USA\", \"Alcoholic Drinks\", \"Beer\", \"Beverages\", \"Cigars\", \"Coffee\", \"Homebrewing\", \"Nutrition\", \"Restaurants\", \"Tea\", \"Vegetarian\", \"Wine\", \"Home\", \"Botany\", \"Construction\", \"Gardening\", \"Home Improvement\", \"Homemaking\", \"Interior Design\", \"Landscaping\", \"Restoration\", \"Hotels\", \"Luxury\", \"Nightlife\", \"Spas\", \"Travel\", \"Bizarre/Oddities\", \"Cyberculture\", \"Humor\", \"Satire\", \"Literature\", \"American Lit.\", \"Biographies\", \"Books\", \"British Literature\", \"Children's Books\", \"Fantasy Books\", \"Humanities\", \"Journalism\", \"Literature\", \"Mystery Novels\", \"Poetry\", \"Quotes\", \"Romance Novels\", \"Shakespeare\", \"Writing\", \"Classical and World\", \"Celtic Music\", \"Christian Music\", \"Classical Music\", \"Ethnic Music\", \"Gospel music\", \"Latin Music\", \"Lounge Music\", \"Opera\", \"Vocal Music\", \"Dance Music\", \"Ambient Music\", \"DJ's/Mixing\", \"Dance Music\", \"Disco\", \"Drum'n'Bass\", \"Electronica/IDM\", \"House music\", \"Industrial Music\", \"Rave Culture\", \"Techno\", \"Trance\", \"TripHop/Downtempo\", \"Blues music\", \"Funk\", \"Jazz\", \"Oldies Music\", \"Reggae\", \"Soul/R&B\", \"Popular Music\", \"Country music\", \"HipHop/Rap\", \"Karaoke\", \"Music\", \"Pop music\", \"Alternative Rock\", \"Britpop\", \"Classic Rock\", \"Folk music\", \"Heavy metal\", \"Indie Rock/Pop\", \"Punk Rock\", \"Rock Music\", \"Guitar\", \"Music Composition\", \"Music Instruments\", \"Music Theory\", \"Musician Resources\", \"Percussion\", \"Radio Broadcasts\", \"Songwriting\", \"Activism\", \"Anarchism\", \"Communism\", \"Feminism\", \"Law\", \"Liberties/Rights\", \"Military\", \"News\", \"Socialism\", \"Sociology\", \"Humanitarianism\", \"Ethics\", \"Humanitarianism\", \"Int'l Development\", \"Nonprofit/Charity\", \"Politics\", \"Conservative Politics\", \"Government\", \"Liberal Politics\", \"Political Science\", \"Babies\", \"Divorce\", \"Entertaining Guests\", \"Family\", \"For Kids\", \"Genealogy\", \"Kids\", \"Married Life\", \"Parenting\", \"Pregnancy/Birth\", \"Senior Citizens\", \"Teen Life\", \"Teen Parenting\", \"Dating Tips\", \"Matchmaking\", \"Men's Issues\", \"Dating\", \"Weddings\", \"Women's Issues\", \"Atheist/Agnostic\", \"Buddhism\", \"Catholic\", \"Christianity\", \"Hinduism\", \"Islam\", \"Judaism\", \"Mormon\", \"Orthodox\", \"Paganism\", \"Protestant\", \"Religion\", \"Scientology\", \"Sufism\", \"Sunni\", \"Wicca\", \"Spirituality\", \"Astrology/Psychics\", \"Mythology\", \"New Age\", \"Spirituality\", \"Earth Sciences\", \"Ecology\", \"Geoscience\", \"Marine Biology\", \"Meteorology\", \"Paleontology\", \"Zoology\", \"Energy\", \"Alternative Energy\", \"Energy Industry\", \"Mining/Metallurgy\", \"Nuclear Science\", \"Petroleum\", \"Engineering\", \"Chemical Eng.\", \"Civil Engineering\", \"Electrical Eng.\", \"Machinery\", \"Manufacturing\", \"Mechanical Eng.\", \"Mathematics\", \"Chaos/Complexity\", \"Logic\", \"Mathematics\", \"Statistics\", \"Biology\", \"Chemistry\", \"Physics\", \"Science\", \"Space\", \"Astronomy\", \"Space Exploration\", \"UFOs\", \"Aviation/Aerospace\", \"Car Parts\", \"Cars\", \"Motor Sports\", \"Motorcycles\", \"Trains/Railroads\", \"Transportation\", \"Vintage Cars\", \"Extreme Sports\", \"Skateboarding\", \"Skiing\", \"Skydiving\", \"Snowboarding\", \"Surfing\", \"Water Sports\", \"Windsurfing\", \"Games\", \"Billiards\", \"Board Games\", \"Card Games\", \"Chess\", \"Gambling\", \"Magic/Illusions\", \"Online Games\", \"Poker\", \"Puzzles\", \"Quizzes\", \"Roleplaying Games\", \"Toys\", \"Video Games\", \"Leisure Sports\", \"Boating\", \"Bowling\", \"Canoeing/Kayaking\", \"Fishing\", \"Flyfishing\", \"Golf\", \"Guns\", \"Hunting\", \"Sailing\", \"Scuba Diving\", \"American Football\", \"Badminton\", \"Baseball\", \"Basketball\", \"Bicycling\", \"Bodybuilding\", \"Boxing\", \"Cheerleading\", \"Cricket\", \"Equestrian/Horses\", \"Figure Skating\", \"Fitness\", \"Gymnastics\", \"Hockey\", \"Martial Arts\", \"Racquetball\", \"Rodeo\", \"Rugby\", \"Running\", \"Soccer\", \"Squash\", \"Swimming\", \"Tennis\", \"Track/Field\", \"Volleyball\", \"Wrestling\", \"Yoga\", \"Animation\", \"Anime\", \"Cartoons\", \"Comic Books\", \"Multimedia\", \"Movies\", \"Acting\", \"Action Movies\", \"Babes\", \"Celebrities\", \"Classic Films\", \"Comedy Movies\", \"Cult Films\", \"Drama Movies\", \"Film Noir\", \"Filmmaking\", \"Foreign Films\", \"Horror Movies\", \"Independent Film\", \"Movies\", \"Science Fiction\", \"Soundtracks\", \"Soap Operas\", \"Television\", \"AI and Robotics\", \"A.I.\", \"Futurism\", \"Nanotech\", \"Robotics\", \"Semiconductors\", \"Supercomputing\", \"Virtual Reality\", \"Development\", \"Computer Science\", \"Databases\", \"Embedded Systems\", \"Encryption\", \"Hacking\", \"Java\", \"Open Source\", \"PHP\", \"Perl\", \"Programming\", \"Shareware\", \"Software\", \"Web Development\", \"Windows Dev\", \"Gadgets\", \"Amateur Radio\", \"Audio Equipment\", \"Cell Phones\", \"Electronic Devices\", \"Electronic Parts\", \"Gadgets\", \"Ipod\", \"Mobile Computing\", \"Peripheral Devices\", \"Photo Gear\", \"Recording Gear\", \"Technology\", \"Telecom\", \"Video Equipment\", \"Information Technology\", \"Computer Hardware\", \"Computer Security\", \"Computers\", \"IT\", \"Linux/Unix\", \"MacOS\", \"Network Security\", \"Operating Systems\", \"Proxy\", \"Windows\", \"Internet\", \"Facebook\", \"Firefox\", \"Forums\", \"Instant Messaging\", \"Internet\", \"Internet Tools\", \"P2P\", \"Personal Sites\", \"SEO\", \"Search\", \"StumbleUpon\", \"Stumblers\", \"Webhosting\", \"Blogs\"], " +
      "\"headings\": [\"Gaming\", \"Health\", \"Media\", \"Society\", \"Home & Living\", \"Arts/History\", \"Sports\", \"Science & Technology\", \"Business & Commerce\", \"Outdoors\"], " +
      "\"topic_ids\": [[112, 166, 165], [113, 114, 115], [116, 133, 144, 145, 159], [117, 121, 131, 132, 134, 135, 137, 142, 143, 148], [118, 119, 120, 125, 147, 152, 153, 154, 155, 156], [122, 123, 139, 150, 158], [124, 164, 163, 162, 161], [126, 128, 130, 138, 141, 149, 151, 160, 168, 167], [127, 129, 140, 157, 169], [136, 146]]}";
	
	/*
	 * Runs in background
	 * Intended to deserialize json and provide a UserProfile
	 */
	class RetrieveUserTask extends AsyncTask<Void, Void, UserProfile> {

		/**
		 * Set by fetchProfile before execution. It runs once on the main thread after the fields
		 * are copied, and it is passed along again on a retry.
		 */
		Runnable callback;

	    /**
	     * Runs off the main thread and writes straight into the outer profile's fields, then
	     * returns that same instance. The profile request and the catalogue parse sit in separate
	     * try blocks, so a failure in the first still lets the catalogue load.
	     */
	    protected UserProfile doInBackground(Void... none) {
	        // Retrieve user profile based on cookies
	    	UserProfile up = UserProfile.this;
	    	
	    	// Initialize the interest mapping for InMobi
	        Log.i("InMobi", "interests - INITIALIZING HASH MAP");	        
	        // Refilled on every run. The keys are lowercase because every lookup lowercases the
	        // topic name.
	        InMobiInterestMap.put("video games", "Gamer");
	        InMobiInterestMap.put("mobile games", "Gamer");
	        InMobiInterestMap.put("gaming", "Gamer");
	 
	        InMobiInterestMap.put("business", "Business");
	        InMobiInterestMap.put("finance","Business");
	        InMobiInterestMap.put("entrepreneurship","Business");
	        InMobiInterestMap.put("real estate","Business");
	        
	        InMobiInterestMap.put("jobs","Jobs");
	 
	        InMobiInterestMap.put("mobile","Tech");
	        InMobiInterestMap.put("software development","Tech");
	        InMobiInterestMap.put("web design","Tech");
	        
	        InMobiInterestMap.put("travel","Travel");
	        
	        InMobiInterestMap.put("shopping","Shopping");
	 
	        InMobiInterestMap.put("fashion", "Fashion");
	        InMobiInterestMap.put("design", "Fashion");
	 
	        InMobiInterestMap.put("nightlife","Entertainment");
	        InMobiInterestMap.put("social media","Entertainment");
	        InMobiInterestMap.put("television","Entertainment");
	        InMobiInterestMap.put("movies","Entertainment");
	        InMobiInterestMap.put("music","Entertainment");
	        InMobiInterestMap.put("books","Entertainment");
	        InMobiInterestMap.put("celebrities","Entertainment");
	 
	        InMobiInterestMap.put("fitness","Fitness");
	        InMobiInterestMap.put("health","Fitness");
	 
	        InMobiInterestMap.put("nutrition","Foodie");
	        InMobiInterestMap.put("wine","Foodie");
	        InMobiInterestMap.put("dining","Foodie");
	        InMobiInterestMap.put("food & cooking","Foodie");
	 
	        InMobiInterestMap.put("sports","Sports");
	        InMobiInterestMap.put("soccer","Sports");
	        InMobiInterestMap.put("basketball","Sports");
	        InMobiInterestMap.put("baseball","Sports");
	    	
        	java.net.HttpURLConnection urlConnection;
        	try {
        		// The request URL is server_base followed by get_me?all=true. The cookie from
        		// LocalPreferences identifies the user to the server.
        		String baseURI = FenverexGlobals.getInstance().server_base;
   	    		String profileURL = baseURI + "get_me?all=true";
	           										
	   	        URL url = new URL(profileURL);
            	Log.d(TAG, "Testing Calling " + profileURL);
            	String cookie = LocalPreferences.getCookie(ctx);
				System.out.println("Cookie 3" + (cookie != null ? "<set>" : "null"));
				
				Log.d(TAG, "Testing Opening connection, setting cookie string");
				
				URLConnection connection= url.openConnection();
				// The Cookie header must be set before the connection opens. getResponseMessage
				// below opens it, and after that request properties can no longer be changed.
				connection.setRequestProperty("Cookie",  cookie);

				urlConnection = (HttpURLConnection)connection;
				
				Log.d(TAG, "Getting response code");
				
				// This call sends the request. The header, code and error-stream reads that follow
				// all use the same response.
				String responsemessage = urlConnection.getResponseMessage();
				System.out.println("Res msg" + responsemessage);
				Map<String, List<String>> header_fields = urlConnection.getHeaderFields();
				System.out.println("header_fields"+ header_fields);
				
				int response = urlConnection.getResponseCode();
				InputStream errStream = urlConnection.getErrorStream();
				System.out.println("Error Stream"+ errStream);
				
				System.out.println("Testing response again"+ response);
				System.out.println("Testing test again");
							
				// Any status other than 200 skips parsing and leaves the earlier field values in
				// place. Control then goes to disconnect and on to the catalogue block.
				if (response == HttpURLConnection.HTTP_OK) {
					Log.d(TAG, "Test Got HTTP_OK");
					System.out.println("Testing testing again");
					java.io.InputStream in = urlConnection.getInputStream();
					System.out.println("Testing testing test again");
					// The whole response body is read into one string, or "" when the body is
					// empty.
					String json_output = convertStreamToString(in);
					System.out.println("Testing testing testing again");
		        	
		        	// Deserialize the server response and set user profile
		        	ObjectMapper mapper = new ObjectMapper();
		        	System.out.println("Testing test");
		        	Log.d(TAG, "JSON response received");
		        	System.out.println("Test0");
		        	TypeReference<LinkedHashMap<String, Object>> typeRef = 
		        			new TypeReference<LinkedHashMap<String, Object>>() {};

		        	System.out.println("Test1");
		        	
		        	// The top level is read as an ordered map. Jackson returns whole numbers that
		        	// fit in an int as Integer, which the (Integer) casts below rely on.
		        	LinkedHashMap<String, Object> map = mapper.readValue(json_output, typeRef);
		        	
		        	System.out.println("Test2");
		        	
		        	// topics and collections arrive as JSON text inside a string field. They are
		        	// cast to String here and parsed a second time below.
		        	String tstr = (String) map.get("topics");
		        	
		        	System.out.println("Test3");
		        	
		        	String cstr = (String) map.get("collections");
		        	// If keywords is missing, the list is null and the loop below throws. That
		        	// ends the profile parse, and the catalogue block still runs.
		        	up.keywords = (ArrayList<String>) map.get("keywords");
		        	System.out.println("Testing keywords" + up.keywords);
		        	
		        	// Capitalize all keywords if they aren't already
		        	int keywordIndex = 0;
		        	// Upper-cases the first character of each keyword in place, so "music" becomes
		        	// "Music". Calling set on an existing index changes the list without altering
		        	// its structure, so the loop continues. An empty keyword makes charAt(0)
		        	// throw, which ends parsing at this point.
		        	for (String kw : up.keywords) {
		        		kw = Character.toUpperCase(kw.charAt(0)) + kw.substring(1);
		        		up.keywords.set(keywordIndex, kw);
		        		keywordIndex++;
		        	}
		        	Log.d(TAG, "Got keywords: " + up.keywords);
		        	
		        	
		        	// Each element becomes a map with an id, a name and an optional image_url.
		        	List<Object> topics = mapper.readValue(tstr, List.class);
		        	List<Object> collections = mapper.readValue(cstr, List.class);
		        	
		        	
		        	Log.d("Test", "user profile set with collections: " + cstr);
		        	Log.d("Test", "user profile set with keywords: " + up.keywords);
		        	Log.d("Test", "user profile set with topics: " + tstr);

		        	// Fresh lists replace those of any earlier fetch rather than merging with
		        	// them.
		        	up.topics = new ArrayList();
		        	up.collections = new ArrayList();
		        	
		        	// Fill in the topics array
		        	for (Object t : topics) {
		        		LinkedHashMap<String, Object> topic = (LinkedHashMap<String, Object>) t;
		        		Log.d(TAG, topic.keySet().toString());
		        		// id must be present and an Integer; a missing id unboxes null and throws,
		        		// ending the profile parse. A missing image_url leaves imageURL null, to
		        		// be filled later from the catalogue when the id matches.
		        		int id = (Integer) topic.get("id");
		        		String name = (String) topic.get("name");
		        		Topic nt = new Topic();
		        		nt.id = id;
		        		nt.name = name;
		        		String imageurl = null;
		        		if (topic.containsKey("image_url")) 
		        			imageurl = (String) topic.get("image_url");
		        		nt.imageURL = imageurl;
		        		up.topics.add(nt);
		        	}
		        	
		        	// Fill in the collections array
		        	for (Object t : collections) {
		        		LinkedHashMap<String, Object> collection = (LinkedHashMap<String, Object>) t;
		        		Log.d(TAG, collection.keySet().toString());
		        		// Built the same way as topics. Collection images are not replaced from
		        		// the catalogue afterwards.
		        		int id = (Integer) collection.get("id");
		        		String name = (String) collection.get("name");
		        		String imageurl = null;
		        		if (collection.containsKey("image_url")) 
		        			imageurl = (String) collection.get("image_url");
		        		Topic nt = new Topic();
		        		nt.id = id;
		        		nt.name = name;
		        		nt.imageURL = imageurl;
		        		up.collections.add(nt);
		        	}
		        	
		        	if (map.containsKey("email")) up.email = (String) map.get("email");

		        	System.out.println("Test up.email"+ up.email);
		        	up.name = (String) map.get("name");
		        	
		        	System.out.println("Test up.name"+ up.name);
		        	
		        	// The split uses email, not name. The part before the first '@' goes to f_name
		        	// and the next part to l_name, so an email with more '@' signs loses the rest.
		        	// If email is absent the split is skipped, and the fields after it are still set.
		        	if (up.name != null && up.email != null) {
		        		 String[] nameparts = up.email.split("@");
		        		 if (nameparts.length > 0) f_name = nameparts[0];
		        		 Log.d(TAG, "split email - name" + f_name);
		        		 if (nameparts.length > 1) l_name = nameparts[1];
		        	}
		        	
		        	if (map.containsKey("gender")) up.gender = (String) map.get("gender");
		        	if (map.containsKey("description")) up.description = (String) map.get("description");
		        	if (map.containsKey("password")) up.password = (String) map.get("password");
		        	// The variant is stored in the globals and in preferences, then reported as
		        	// custom dimension 1: 0 sends "A", 1 sends "B" and 2 sends "C". Any other
		        	// value throws at the array index after it has been stored. That ends the
		        	// profile parse before fb_at and first_time are read.
		        	if (map.containsKey("ui_variant")) {
		        		FenverexGlobals.getInstance().user_variant = (Integer) map.get("ui_variant");
		        		Log.d("UserProfile", "SET TO: " + Integer.toString(FenverexGlobals.getInstance().user_variant));
		        		LocalPreferences.setUIVariant(ctx.getApplicationContext(), FenverexGlobals.getInstance().user_variant);

		        		String [] variants = {"A", "B", "C"};
		        		Tracker tracker = EasyTracker.getInstance(ctx);
		        		tracker.send(MapBuilder
		        		  .createAppView()
		        		  .set(Fields.customDimension(1), variants[FenverexGlobals.getInstance().user_variant])
		        		  .build()
		        		);
		        	}
		        	
		        	if (map.containsKey("fb_at")) {
		        		// The Facebook token from the profile is kept only in the globals, not on
		        		// this profile.
		        		FenverexGlobals.getInstance().fb_at = (String) map.get("fb_at");
		        		Log.d("UserProfile", "SET FB_AT");

		        	}
		        	
		        	
		    		// first_time is read as an integer flag. Absent or 0 gives false; any other
		    		// value, such as 1 or 2, gives true.
		    		int ft = 0;
		        	if (map.containsKey("first_time")) ft = (Integer) map.get("first_time");
		        	if (ft == 0) up.first_time = false;
		        	else up.first_time = true;
				}
				// Reached for every status code, but skipped when parsing throws first.
				urlConnection.disconnect();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        		
		       try {
		           // Build the topic map from the bundled topic string
		           String baseURI = FenverexGlobals.getInstance().server_base;
		           String profileURL = baseURI + "get_topics?lightweight=true";
		           Log.d(TAG, "Got HTTP_OK");
		           // URLDecoder.decode turns any '+' into a space and any %XX sequence into its
		           // character before Jackson parses the text.
		           String json_output = URLDecoder.decode(TOPIC_STR, "UTF-8");
                   ObjectMapper mapper = new ObjectMapper();
                   Log.d(TAG, "JSON response: " + json_output);
                   TypeReference<LinkedHashMap<String, Object>> typeRef = 
               			new TypeReference<LinkedHashMap<String, Object>>() {};
                   LinkedHashMap<String, Object> map = mapper.readValue(json_output, typeRef);
               	
                   // These casts rely on Jackson returning ArrayList for JSON arrays and Integer
                   // for the small ids. The fields keep the parsed lists themselves.
                   up.headers = (ArrayList<String>) map.get("headings");
                   up.subitems = (ArrayList<ArrayList<String>>) map.get("subitems");
                   up.topic_images = (ArrayList<ArrayList<String>>) map.get("topic_images");
                   up.topic_ids = (ArrayList<ArrayList<Integer>>) map.get("topic_ids");
                   up.popular_keywords =  (ArrayList<String>) map.get("popular_topics");
                                      
                   Log.d(TAG, "Populating all topics");
                   up.all_topics = new ArrayList();
                   HashMap<Integer, String> tmap = new HashMap<>();
                   // Walks the parallel lists by heading index and item index, so they must have
                   // equal shapes or get throws with all_topics only partly filled. For heading 6,
                   // Sports, item 1 is Soccer with id 164.
                   for (int ind = 0; ind < up.headers.size(); ind++) {
                       ArrayList<String> names = up.subitems.get(ind);
                       ArrayList<Integer> topic_id_list = up.topic_ids.get(ind);
                       ArrayList<String> imageurls = up.topic_images.get(ind);
                       for (int j = 0; j < names.size(); j++) {
                           String name = names.get(j);
                           int id = topic_id_list.get(j);
                           Topic t = new Topic();
                           t.id = id;
                           t.name = name;
                           t.imageURL = imageurls.get(j);
                           Log.d(TAG, "Adding topic " + t.name+ ","+t.imageURL);
                           up.all_topics.add(t);
                           System.out.println("testing 1");
                           // tmap keys each catalogue id to its image URL so user topics can be
                           // matched by id below. A repeated id would keep the last URL.
                           tmap.put(t.id, t.imageURL);
                           System.out.println("testing 2"+tmap);
                           
                       }
                   }
                   // Uses up.topics from the profile block, which still holds its previous value
                   // if that block failed earlier. A null list throws here, after the catalogue
                   // fields are already set. A user topic whose id is in the catalogue gets the
                   // catalogue image in place of any server image_url; other topics keep theirs.
                   for (Topic t : up.topics) {
                	   System.out.println("testing topics"+ up.topics);
                	   if (tmap.containsKey(t.id)) {
              		      t.imageURL = tmap.get(t.id);
                	   } else {
                		   System.out.println("no image");
                	   }
                	   	                 	   
                 	   // setInterests is called once per matched user topic. For example, topics
                 	   // Health and Wine give Fitness and then Foodie.
                 	   Log.i("InMobi", "Glean - add Topic " + t.name);
                 	   if(InMobiInterestMap.containsKey(t.name.toLowerCase())) {
                 		   Log.i("InMobi", "-- SETTING interest: " + t.name + " to inmobi's : " + InMobiInterestMap.get(t.name.toLowerCase()));
                 		   InMobi.setInterests(InMobiInterestMap.get(t.name.toLowerCase()));
                 	    }
                  
                 }
                   
		        } catch (Exception e) {
	        		e.printStackTrace();
	        	}

	       // Always the outer instance and never null, even when both blocks failed.
	       return up;
	    }
	
	    
	    /**
	     * Runs on the main thread after doInBackground. Because up is this same profile, most of
	     * the copies below reassign values already in place.
	     */
	    protected void onPostExecute(UserProfile up) {
	    	
	    	System.out.println("Testing up"+up);
	    
	    	if(up != null) {
	    		System.out.println("up.name name"+up.name);
	    		Log.d(TAG, "Got user profile for user: " + up.name +
	    				"/" + up.email);

		    	// name is replaced by f_name, the email part before the first '@'. A profile with
		    	// email x@y therefore shows the name "x".
		    	name = f_name;
		    	
		    	
		    	Log.d(TAG, "user-name" + name);
		    	
		    	age = up.age;
		    	gender = up.gender;
		    	
		    	description = up.description;
		    	email = up.email;
	    		Log.d(TAG, "user-email" + email);
		    	password = up.password;
		    	first_time = up.first_time;
		    	topics = up.topics;
		    	collections = up.collections;
		    	keywords = up.keywords;
		    	
		    	// Set before any callback runs, so a whenPopulated call made from inside a
		    	// callback runs at once instead of being queued.
		    	populated = true;
		    	
		    	// Issue callback, if it exists
		    	if(callback != null)
		    		callback.run();
		    	
		    	// Issue any pending callbacks on the main thread
		    	synchronized(this) {
			    	// Each queued callback is posted to the main looper, so it runs after this
			    	// method returns, in queue order. Null entries are skipped, and clearing
			    	// afterwards stops a later fetch from running them twice.
			    	for(Runnable cb : pendingCallbacks) {
			    		if(cb != null) {
			    			Handler handler = new Handler(Looper.getMainLooper());
			    		    handler.post(cb);
			    		}
			    	}
			    	pendingCallbacks.clear();
		    	}
	    	}
	    	else {
	    		// A null result restarts the fetch with the same callback and context.
	    		System.out.println("up=null" +up);
	    		// Try the request again
	    		fetchProfile(callback, ctx);
	    	}
	    }
	}
	
    // Convert a JSON array of headings into a list of strings
    private ArrayList<String> decodeHeaders(JSONArray headings)
                throws JSONException
    {
        // Copies each element by index with getString. An empty array yields an empty list, and a
        // failing element throws JSONException to the caller.
        Log.i(TAG, "headings: " + headings.length() + ","  + headings.toString());
        ArrayList<String> heading_list = new ArrayList<String>();
        for (int i = 0; i < headings.length(); i++) {
        	Log.i(TAG, "heading entry: "+headings.getString(i));
            heading_list.add(headings.getString(i));
        }
        
        Log.i(TAG, "heading_list: "+heading_list.toString());
        return heading_list;
    }
    
    // Convert a JSON array of string arrays into nested lists
    private ArrayList<ArrayList<String>> decodeSubitems(JSONArray subitemArray)
                throws JSONException
    {
        // Each element must itself be a JSON array, otherwise getJSONArray throws JSONException.
        // Inner arrays become lists in the same order, so [["a","b"],["c"]] gives [[a, b], [c]].
        ArrayList<ArrayList<String>> subitem_list = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < subitemArray.length(); i++) {
        	JSONArray str_array = subitemArray.getJSONArray(i);
        	ArrayList<String> str_list = new ArrayList<String>();
        	for (int j = 0; j < str_array.length(); j++) {
        		str_list.add(str_array.getString(j));
        	}
            subitem_list.add(str_list);
        }
        Log.i(TAG, "subitems: "+subitem_list.toString());
        return subitem_list;
    }


}
