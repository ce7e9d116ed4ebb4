package net.nordalor.karaoke.util.camera;

import android.content.Context;
import android.view.TextureView;

/**
 * Camera preview view created from code; CameraUtilwithCamera2 fits the preview into it with a
 * transform.
 */
public class AutoFitTextureView extends TextureView
{
	public AutoFitTextureView(Context context)
	{
		super(context);
	}
}
