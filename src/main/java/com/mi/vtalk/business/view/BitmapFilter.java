/*
 * Interface for bitmap filters, each identified by an id.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapFilter {

	String getId();

	Bitmap filter(Bitmap bmp, Context context);

}
