package com.norrelio.features;

public final class R {
	
	public static final class attr {
	}
	
	public static final class drawable {
		public static final int icon = 0x7f020000;
	}
	
	public static final class color {
		public static final int balck_color = 0x7f040000;
		public static final int gray_color  = 0x7f040001;
		public static final int white_color = 0x7f040002;
		public static final int item_text_color = 0x7f040003;
	} 
	
	public static final class layout {
		public static final int main = 0x7f030000;
	}
	
	public static final class string {
		
		public static final int app_name = 0x7f050000;
		public static final int scan_usb         = 0x7f050001;
		public static final int pkg_missing = 0x7f050002;
		public static final int many_package  = 0x7f050003;
		public static final int verifying_package  = 0x7f050004;
		public static final int verifying_package_desc = 0x7f050005;
		public static final int verifying_package_failed = 0x7f050006;
		public static final int installing_package = 0x7f050007;
		public static final int btn_cancel = 0x7f050008;
	}
}
