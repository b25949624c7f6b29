package com.alsavio.snackworld.aos.resources;

public final class R {
	// xml values and settings.
	public static final class xml {
		public static final int network_security_config = 0x7f0f0000;
	}

	// strings
	public static final class string {
		public static final int app_name = 0x7f0c0025;
		public static final int default_notification_channel_id = 0x7f0c007c;
	}

	// mipmap images
	public static final class mipmap {
		public static final int app_icon = 0x7f0b0000;
		public static final int noti = 0x7f0b000a;
	}

	// other images
	public static final class drawable {
		public static final int app_icon = 0x7f060055;
		public static final int noti = 0x7f06019a;
	}
}
