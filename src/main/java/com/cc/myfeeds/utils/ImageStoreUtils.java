package com.cc.myfeeds.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Static helpers for downloading, caching, decoding and cropping bitmaps. The HTTP methods block,
 * and they report failure by returning false or null rather than by throwing.
 */
public class ImageStoreUtils {

	private static final String TAG = ImageStore.class.getSimpleName();
	
	// turn it on for debugging or testing
	private static boolean enableLogs = false;

	/**
	 * Chunk size in bytes for transferData. It only sets how many read calls a copy takes.
	 */
	private static final int BUFF_SIZE = 1024;
	
	/**
	 * Convert {@code inSampleSize} value into to the closest bigger power of two.
	 * This is much faster than using expensive log math.
	 * 
	 * <p>	Common values:
	 *  	<li> 1 -> 1
	 *  	<li> 3 -> 4
	 *  	<li> 15 -> 16
	 * </p>	
	 */
	private static int[] adjSampleSize = {
		0, // in case zero passes in
		1,
		2,
		4,  // if in = 3, out = 4
		4,
		8,  // if in = 5, out = 8
		8,
		8,
		8,
		16,
		16,
		16,
		16,
		16,
		16,
		16,
		16, // maximum out is set to 16 -- until we need more...
	};
	
	/**
	 * Downloads imageURL into dest and replaces any existing file. Returns true only when the
	 * status was 200, the body was copied and every stream closed without error; otherwise dest is
	 * deleted, so no empty or partial file is left for the cache to find.
	 */
	public static boolean copyImageFromUrlToFileSystem(String imageURL, File dest) {
		boolean result = true;

		// delete file
		if (dest.exists()) {
			// If the old file cannot be deleted, the method returns false before any network
			// request is made.
			result = dest.delete();
		}

		OutputStream os = null;
		if (result) {
			try {
				os = new FileOutputStream(dest);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = false;
			}
		}

		if (result) {

			AndroidHttpClient httpClient = AndroidHttpClient
					.newInstance("Android");
			InputStream is = null;
			try {
				HttpGet getRequest = new HttpGet(imageURL);
				// Reset here so that any status other than 200 makes the method return false.
				result = false;

				HttpResponse getResponse = httpClient.execute(getRequest);

				// response code 200 => success
				if (getResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity getResponseEntity = getResponse.getEntity();
					is = getResponseEntity.getContent();
					transferData(is, os);
					// Drains what is left of the entity so the connection is released before the
					// client is closed.
					getResponseEntity.consumeContent();
					result = true;
				}
			} catch (IOException e1) {
				result = false;
				e1.printStackTrace();
			} catch (IllegalArgumentException e) {
				result = false;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				result = false;
				e.printStackTrace();
			} finally {
				httpClient.close();
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					result = false;
					e.printStackTrace();
				}
				// os is always open here, because this block runs only when the earlier open
				// succeeded.
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					result = false;
					e.printStackTrace();
				}
				if (!result) {
					dest.delete();
				}
			}
		}

		return result;
	}
	
	/**
	 * Downloads an image from an URL as a {@link Bitmap}, trying to fit it to the
	 * specified container width and height.
	 * 
	 * WARNING: DO NOT CALL THIS METHOD FROM THE MAIN THREAD ! IMAGE DOWNLOADING
	 * MUST RUN ASYNCHRONOUSLY.
	 * 
	 * @param url
	 *            The URL where the image is located. Ex:
	 *            "http://images.example/picture.jpg"
	 * @param containerWidth
	 *            The width of the container this image will fill.
	 * @param containerHeight
	 *            The height of the container this image will fill.
	 * @param crop
	 *            If true, image will fill exactly the container's size and will
	 *            be cropped the remaining borders to fit in, without getting
	 *            distorted.
	 *            </p>
	 *            If false, the whole image will fit into the container. If it is
	 *            smaller than the container then it will be stretched without
	 *            getting distorted.
	 * @param cropSide
	 *            How to crop: 1 keeps the middle, 2 keeps the left/top side. Only
	 *            required value in case {@code crop} is true.
	 * @return A {@link Bitmap} downloaded from the specified {@code url}.
	 *         <p>
	 *         Or null if there is an error.
	 */
	public static Bitmap decodeSampledBitmapFromUrl(String url, int containerWidth, int containerHeight, boolean crop, int cropSide) {
		Bitmap bitmap = null;
		InputStream is = null;

		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		
		try {
			HttpGet getRequest = new HttpGet(url);
			HttpResponse getResponse = httpClient.execute(getRequest);

			// Do not continue if unknown response
			if (getResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity getResponseEntity = getResponse.getEntity();
				is = getResponseEntity.getContent();

				boolean tooBig = false;
				
				final BitmapFactory.Options options1 = new BitmapFactory.Options();
				// fake decode to evaluate width and height
				options1.inJustDecodeBounds = true;
				// The bounds pass reads from the stream, so the stream cannot be reused for the
				// real decode. That is why the request is executed a second time below.
				BitmapFactory.decodeStream(is, null, options1);
				options1.inJustDecodeBounds = false;

				// Don't return image with abnormal aspect (strip, image that can't fit in GPU ...)
				if(options1.outWidth > options1.outHeight * 4) {
					tooBig = true;
				}
				
				if(!tooBig) {

					// Example: a 2000x1000 image cropped into 400x400 gives round(2.5)=3, which
					// becomes 4. It is decoded at 500x250 and then drawn into 400x400.
					options1.inSampleSize = calculateInSampleSize(options1.outWidth, options1.outHeight, containerWidth, containerHeight, crop);

					// Here we must re-download the stream because the InputStream obtained earlier is not
					// reset "reliably" to the beginning

					// TODO : Warning : this method is not 100% safe because it assumes that if the thread wasn't killed yet, it will get a response
					final HttpResponse getResponse2 = httpClient.execute(getRequest);

					// Reuses options1, so the inSampleSize from the bounds pass applies, and
					// inJustDecodeBounds has already been reset to false.
					bitmap = BitmapFactory.decodeStream(getResponse2.getEntity().getContent(), null, options1);

					if (crop && bitmap != null) {
						final Bitmap croppedBitmap = cropBitmap(bitmap, containerWidth, containerHeight, cropSide);
						// cropBitmap returns null on out-of-memory. Null also differs from bitmap,
						// so the original is recycled and the method returns null.
						if (croppedBitmap != bitmap) {
							bitmap.recycle();
							bitmap = croppedBitmap;
						}
					}
				}

				// TODO : we cannot tell if the download was blocked in this case, it is better to not call consumeContent here ?
				// We should find a way to store temporarily the original bitmap size in case it failed.
				getResponseEntity.consumeContent();
			}
		} catch (IOException e1) {
			bitmap = null;
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			bitmap = null;
			e.printStackTrace();
		} finally {
			httpClient.close();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					bitmap = null;
				}
			}
		}

		return bitmap;
	}
	
	/**
	 * Decodes and samples down a bitmap from a file 
	 * 
	 * @param pathName complete path name for the file to be decoded.
	 * @param containerWidth The width of the container this image will fill.
	 * @param containerHeight The height of the container this image will fill.
	 * @param crop
	 *            If true, image will fill exactly the container's size and will
	 *            be cropped the remaining borders to fit in, without getting
	 *            distorted.
	 *            </p>
	 *            If false, the whole image will fit into the container. If it is
	 *            smaller than the container then it will be stretched without
	 *            getting distorted.
	 * @param cropSide How to crop: 1 keeps the middle, 2 keeps the left/top side. Only required
	 *                  value in case {@code crop} is true.
	 * @return A bitmap image
	 */
	public static Bitmap decodeSampledBitmapFromFile(String pathName, int containerWidth, int containerHeight, boolean crop, int cropSide) {
	    
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathName, options);
	    // Kept before the real decode because that decode reuses options and may overwrite
	    // outWidth and outHeight.
	    int realWidth = options.outWidth;
	    int realHeight = options.outHeight;

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, containerWidth, containerHeight, crop);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    Bitmap bmp = null;
	    
	    // Decode bitmap and catch the Expected to render OutOfMemoryError
	    try {
	        bmp = BitmapFactory.decodeFile(pathName, options);
	    } catch (OutOfMemoryError e) {
            // The estimate assumes 4 bytes per pixel at full resolution and ignores inSampleSize.
            // For example, 1000x1000 logs 3.81MB.
            Log.e(TAG, "Out of memory while trying to allocate " + String.format("%.2fMB", ((float) realWidth * realHeight * 4 + 16) / 1048576.0f) + " for decoding " + realWidth+"x"+realHeight+" " + pathName);
            // Out-of-memory is turned into a null return, so callers handle it like any other
            // failed decode.
            System.gc();
            return null;
	    }

	    if (bmp == null) {
	        // A null result is returned unchanged and is logged only when enableLogs is set.
	        if (enableLogs) Log.e(TAG, "Failed decoding (CMYK color model ?) " + pathName);
	    } else if (crop) {
	        final Bitmap croppedBitmap = cropBitmap(bmp, containerWidth, containerHeight, cropSide);
	        if (croppedBitmap != bmp) {
	            bmp.recycle();
	            bmp = croppedBitmap;
	        }
	    }
	    
	    return bmp;
	}
	
	/**
	 * The cache file is named by the MD5 hex of url inside the external cache directory. Returns
	 * null when getExternalCacheDir returns null, for example when external storage is
	 * unavailable.
	 */
	public static File getSDCachedFile(Context context, String url) {
		final File extCachedDir = context.getExternalCacheDir();
		File result = null;
		if(extCachedDir != null) {
			final StringBuilder sb = new StringBuilder(extCachedDir.getAbsolutePath());
			sb.append(File.separatorChar);
			sb.append(getMD5Hash(url));
			result = new File(sb.toString());
		}
		
		return result;
	}

	/**
	 * Must build the same path as getSDCachedFile, so that a file written through one is found
	 * through the other.
	 */
	public static String getSDCachedFilePath(Context context, String url) {
		final File extCachedDir = context.getExternalCacheDir();
		String result = null;
		if(extCachedDir != null) {
			final StringBuilder sb = new StringBuilder(extCachedDir.getAbsolutePath());
			sb.append(File.separatorChar);
			sb.append(getMD5Hash(url));
			result = sb.toString();
		}
		
		return result;
	}
	
	/**
	 * The key covers every parameter that changes the decoded result, so the same url at another
	 * size or crop gets its own entry. Before hashing it looks like "url_300x200_true_1". A null
	 * url is hashed as the text "null".
	 */
	public static String getMemCacheBitmapKey(String url, int width, int height, boolean fillWidth, int cropSide) {
		return getMD5Hash(new StringBuilder(String.valueOf(url)).append("_").append(Integer.toString(width)).append("x").append(Integer.toString(height)).append("_").append(Boolean.toString(fillWidth)).append("_").append(Integer.toString(cropSide)).toString());
	}
	
	/**
	 * Reads a source {@link InputStream} and fill a destination {@link OutputStream}.
	 * 
	 * @param orig: An {@link InputStream} with data to be read.
	 * @param dest: An {@link OutputStream} where the data will be transfered.
	 * @throws IOException
	 */
	private static void transferData(InputStream orig, OutputStream dest) throws IOException {
		// Reads until read returns -1. Neither stream is closed here, because the caller owns
		// both.
		byte[] buf = new byte[BUFF_SIZE];
		int length;
		while ((length = orig.read(buf)) != -1) {
			dest.write(buf, 0, length);
		}
	}
	
	/**
	 * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
	 * bitmaps using the decode* methods from {@link BitmapFactory}.
	 * 
	 * @param rawWidth The width of the bitmap to be decode.
	 * @param rawHeight The height of the bitmap to be decode.
	 * @param containerWidth The width of the destination field, the resulting bitmap must fit.
	 * @param containerHeight The height of the destination field, the resulting bitmap must fit.
	 * @param crop If true, the bitmap aspect is keep cropping the rest, else is fitted into the container.
	 * @return An inSampleSize calculated to reduce the amount of memory needed to load the bitmap as best as posible. *
	 */
	private static int calculateInSampleSize(int rawWidth, int rawHeight, int containerWidth, int containerHeight, boolean crop) {
	    // Calculate sample size, trying to keep the original aspect ratio
		final float rawAspect = rawWidth / (float) rawHeight;
		final float fieldAspect = containerWidth / (float) containerHeight;
		
		int inSampleSize = 1;
		if(crop) {
		    if(rawAspect > fieldAspect) // Shrink based on raw height and field height.
		    {
		        // The source is wider than the container, so its height must fill the container
		        // and the extra width is cropped later.
		        inSampleSize = Math.round((float) rawHeight / containerHeight); 
		    }
		    else // Shrink based on raw width and field width
		    {
		        inSampleSize = Math.round((float) rawWidth / containerWidth);
		    }
		} else {
			if(rawAspect > fieldAspect) {
				// The source is wider, so its whole width must fit. Example: 2000x1000 into
				// 400x400 gives round(5.0)=5, which becomes 8.
				inSampleSize = Math.round((float) rawWidth / containerWidth);
			} else {
				inSampleSize = Math.round((float) rawHeight / containerHeight);
			}
		}
		
		// Never use inSampleSize that is NOT A POWER of TWO, 
		// this can lead to lack of memory because sub sampling 
		// also needs dithering to keep color quality.
		
		inSampleSize = adjustedSampleSizeToClosestPowerOfTwo(inSampleSize);
		
		if(enableLogs) {
			Log.e(TAG, "fit "+rawWidth+"x"+rawHeight+" into "+containerWidth+"x"+containerHeight+"  ->  sampleSize = "+inSampleSize);
		}
		return inSampleSize;
	}
	
	/**
	 * Convert {@code inSampleSize} value into to the closest bigger power of two.
	 * This is much faster than using expensive log math.
	 * 
	 * <p>	Common values:
	 *  	<li> 1 -> 1
	 *  	<li> 3 -> 4
	 *  	<li> 15 -> 16
	 * </p>	
	 */
	private static int adjustedSampleSizeToClosestPowerOfTwo(int inSampleSize) {
		final int outSampleSize;
		
		// The table covers 0 to 16. Anything larger maps to 32, so a ratio of 40 also gives 32.
		if(inSampleSize > 16) {
			outSampleSize = 32;
		} else {
			outSampleSize = adjSampleSize[inSampleSize];
		}
		
		return outSampleSize;
	}
	
	private static String getMD5Hash(String str){
		byte[] bytesOfMessage;
		try {
			bytesOfMessage = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// UTF-8 and MD5 are both required on every Java platform, so their absence is rethrown
			// unchecked instead of being declared.
			throw new IllegalStateException("UTF-8 encoding is not supported", e1);
		}
		
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 Digest is not available in this runtime", e);
		}
		
		byte[] thedigest = md.digest(bytesOfMessage);

		final StringBuffer sb = new StringBuffer();
		for (int i=0; i<thedigest.length; i++) {
			// Masking with 0xFF stops negative bytes from being sign-extended. Single digits get a
			// leading 0, so the result is always 32 lowercase hex characters.
			final String hex = Integer.toHexString(0xFF & thedigest[i]);
		   	if (hex.length() == 1) sb.append('0');
		    sb.append(hex);
		}
		return sb.toString();
	}
	
	/**
	 * Crops the provided {@link Bitmap} according to the given rules.
	 * For more crop behavior options, take a look at {@link #cropBitmapWithMatrix(Bitmap, int, int, int)}.
	 * 
	 * @param bmp The bitmap to crop
	 * @param dstWidth Destination width
	 * @param dstHeight Destination height
	 * @param cropSide Side where to look for the content: 1 keeps the middle, 2 keeps the left/top side
	 * @return A new bitmap with a {@code dstWidth}/{@code dstHeight} size. Or {@code null} if it failed.
	 */
	private static Bitmap cropBitmap(Bitmap bmp, final int dstWidth, final int dstHeight, final int cropSide) {
		
		// The output is always exactly dstWidth x dstHeight. sourceRect only chooses which part of
		// bmp fills it.
		final Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
		
		final Bitmap dstBitmap;
		
		try {
		    // ARGB_8888 uses 4 bytes per pixel, which matches the size estimate in the log below.
		    dstBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height() , Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError while trying to allocate " + String.format("%.2fMB", ((float) dstRect.width() * dstRect.height() * 4 + 16) / 1048576.0f) + " for an empty bitmap of size " + dstRect.width()+"x"+dstRect.height());
			System.gc();
			return null;
		}
		
		final Canvas canvas = new Canvas(dstBitmap);
		int bitmapWidth = bmp.getWidth();
		int bitmapHeight = bmp.getHeight();
		Rect sourceRect = null;
		
		float widthRatio = bitmapWidth / (float) dstWidth;
		float heightRatio = bitmapHeight / (float) dstHeight;
		
		// Example: 800x400 into 200x200 gives ratios 4 and 2, so width is cut. newWidth =
		// 200*400/200 = 400, and cropSide 1 takes x from 200 to 600.
		if(heightRatio < widthRatio) {
			
			int newWidth = dstWidth * bitmapHeight / dstHeight;
			if(cropSide == ImageStore.CROP_TYPE_CENTER) {
			    sourceRect  = new Rect((bitmapWidth-newWidth) >> 1, 0, ((bitmapWidth-newWidth) >> 1) + newWidth, bitmapHeight);
			} else if(cropSide == ImageStore.CROP_TYPE_TOP) {
			    sourceRect  = new Rect(0, 0, newWidth, bitmapHeight);
			}
		} else {
			
			// Height is cut instead, and newHeight keeps the destination aspect at the full source
			// width.
			int newHeight = dstHeight * bitmapWidth / dstWidth;
            if(cropSide == ImageStore.CROP_TYPE_CENTER) {
                sourceRect  = new Rect(0, (bitmapHeight-newHeight) >> 1, bitmapWidth, ((bitmapHeight-newHeight) >> 1) + newHeight);
            } else if(cropSide == ImageStore.CROP_TYPE_TOP) {
                sourceRect  = new Rect(0, 0, bitmapWidth, newHeight);
            }
		}
	    
	    // Bitmap filtering smooths the scaling from sourceRect to dstRect.
	    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	    
	    canvas.drawBitmap(bmp, sourceRect, dstRect, paint);
		
		return dstBitmap;
	}
	
	/**
	 * This method is currently unused but it provides some code on how to play with Matrices.
	 */
	@SuppressWarnings("unused")
	private static Bitmap cropBitmapWithMatrix(Bitmap bitmap, int width, int height, int crop) {
		final int bitmapWidth = bitmap.getWidth();
		final int bitmapHeight = bitmap.getHeight();
		final boolean bitmapIsBiggerThanTheWindow = bitmapWidth > bitmapHeight;

		final float scale_factor;
		if (bitmapIsBiggerThanTheWindow) {
			scale_factor = (float) width / (float) bitmap.getHeight();
		} else {
			scale_factor = (float) height / (float) bitmap.getWidth(); 
		}

		final Matrix matrix = new Matrix();
		matrix.postScale(scale_factor, scale_factor);

		final Bitmap resizedBitmap;
		int x, y;
		if (bitmapIsBiggerThanTheWindow) {
			x = (bitmap.getWidth() - bitmap.getHeight()) / 2;
			y = 0;
			resizedBitmap = Bitmap.createBitmap(bitmap, x, y, bitmap.getHeight(), bitmap.getHeight(), matrix, true); 
		} else {
			x = 0;
			y = (bitmap.getHeight() - bitmap.getWidth()) / 2;
			resizedBitmap = Bitmap.createBitmap(bitmap, x, y, bitmap.getWidth(), bitmap.getWidth(), matrix, true);
		}
		
		return resizedBitmap;
	}
}
