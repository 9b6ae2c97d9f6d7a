/*
 * Empty marker span; because it implements NoCopySpan, Android leaves it out when the text it is
 * attached to is copied or sliced.
 */
package com.selvotro.mobiledragon.input;

import android.text.NoCopySpan;

class ComposingText implements NoCopySpan
{}
