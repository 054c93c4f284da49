package pl.polidea.coverflow;

public final class R {
	public static final class attr {
		public static final int imageHeight = 0x7f01005a;
		public static final int imageReflectionRatio = 0x7f01005d;
		public static final int imageWidth = 0x7f010059;
		public static final int reflectionGap = 0x7f01005c;
		public static final int withReflection = 0x7f01005b;
	}
	public static final class drawable {
		public static final int icon = 0x7f020163;
		public static final int image01 = 0x7f020166;
		public static final int image02 = 0x7f020167;
		public static final int image03 = 0x7f020168;
		public static final int image04 = 0x7f020169;
		public static final int image05 = 0x7f02016a;
	}
	public static final class string {
		public static final int app_name = 0x7f0c0004;
	}
	public static final class styleable {
		public static final int[] CoverFlow = { 0x7f010059, 0x7f01005a,
				0x7f01005b, 0x7f01005c, 0x7f01005d };
		public static final int CoverFlow_imageHeight = 1;
		public static final int CoverFlow_imageReflectionRatio = 4;
		public static final int CoverFlow_imageWidth = 0;
		public static final int CoverFlow_reflectionGap = 3;
		public static final int CoverFlow_withReflection = 2;
	}
}
