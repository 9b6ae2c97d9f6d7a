/*
 * Gathers static constants: strings, millisecond timings, two color values and an input-type enum
 * with fixed integer codes. None of it holds logic.
 */
package com.selvotro.warspear;

public class Consts
{
     public static final boolean DEBUG = false;

     public static final String LIB_NAME = "warspear";

     public static final String TAG = "Warspear";

     public static final String GAMELOG_FILE = "/Warspear_systemlog.txt";

     public static final String ERROR_FILE_MARKER = "/error.dat";

     public static final String JAVA_DUMP_FILE = "warspear_javadump.txt";

     /**
      * 32 ms per frame is 1000 / 32 = 31.25 frames per second.
      */
     public static final long RENDER_MIN_FRAME_TIME = 32; // in milliseconds

     public static final long RENDER_SLEEP_TIME = 500; // in milliseconds

     public static final long RENDER_INIT_SLEEP_TIME = 10; // in milliseconds

     public static final String POST_ERROR_CRASHDUMP = "crashdump";

     public static final String POST_ERROR_USER_TEXT = "usertext";

     public static final String POST_ERROR_VERSION = "version";

     public static final String POST_ERROR_GAMELOG = "WarSpear_systemlog";

     public static final String POST_ERROR_DEVICE_ID = "device_id";

     public static final String POST_ERROR_LOCALE = "locale";

     /**
      * ARGB: alpha 0xa0 (160 of 255, about 63% opaque) over black.
      */
     public static final int INPUT_BOX_BACKGROUND_COLOR = 0xa0000000;

     /**
      * Opaque white in ARGB.
      */
     public static final int INPUT_BOX_TEXT_COLOR = 0xffffffff;

     public static final String GOOGLE_ANALYTICS_TRACKING_ID = "UA-00000000-0";

     public static final String GOOGLE_ANALYTICS_EVENT_CATEGORY = "activity";

     public static final String GOOGLE_ANALYTICS_EVENT_ACTION = "onCreate";

     /**
      * Each constant carries an explicit code from 0 to 5, which getValue returns. The codes do
      * not depend on declaration order, so reordering the constants leaves them unchanged.
      */
     public static enum NativeInputType
     {
          INPUT_PLAIN_TEXT(0),
          INPUT_PASSWORD(1),
          INPUT_NUMBERS(2),
          INPUT_EMAIL(3),
          INPUT_URI(4),
          INPUT_PHONE(5);

          private int value;

          NativeInputType(int i) {
               value = i;
          }

          public int getValue() { return value; }
     }
}
