/*
 * Static helpers: flat and great-circle distances between coordinates, projection of a point onto
 * a segment, folder listing and emptying, date checks, and image display, loading and disk-cache
 * eviction through Universal Image Loader. Each image is keyed by the address
 * DataBaseVersionManager.GetServerPicture builds from its name. The nested interfaces route an
 * activity result back to the object that asked for it, by request code.
 */
package com.lorlalia.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.lorlalia.db.DataBaseVersionManager;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Tools
{
    public static final String TAG = "Tools";

	/**
	 * Straight-line distance in raw degree units, with no earth curvature; for example (0,0) to
	 * (3,4) gives 5.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2)
    {
		return Math.sqrt(squaredDistance(lat1, lon1, lat2, lon2));
	}

    public static float distance(float lat1, float lon1, float lat2, float lon2)
    {
        return (float) distance((double) lat1, (double) lon1, (double) lat2, (double) lon2);
    }

    public static double squaredDistance(double lat1, double lon1, double lat2, double lon2)
    {
        return (lat2 - lat1) * (lat2 - lat1) + (lon2 - lon1) * (lon2 - lon1);
    }

    public static double distanceInKilometer(double lat1, double lon1, double lat2, double lon2)
    {
        double theta, dist;

        double radLat1 = Math.PI * lat1 / 180;
        double radLat2 = Math.PI * lat2 / 180;
        double radLon1 = Math.PI * lon1 / 180;
        double radLon2 = Math.PI * lon2 / 180;

        theta = lon1 - lon2;

        double radTheta = Math.PI * theta / 180;

        dist = Math.sin(radLat1) * Math.sin(radLat2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.cos(radTheta);

        // Rounding can push the cosine of two equal points just above 1.
        dist = Math.acos(Math.min(1, dist));

        // Radians back to degrees, then 60 nautical miles per degree, 1.1515 statute miles per
        // nautical mile and 1.609344 km per mile; one degree of arc gives 60 × 1.1515 × 1.609344 ≈
        // 111.19 km.
        dist = 180 * dist / Math.PI;

        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;

        return dist;
    }

    /**
     * The x argument is stored in lat and the y argument in lon of the returned point.
     */
    public static CoordPoint getClosestPointOnSegment(double sx1, double sy1, double sx2, double sy2, double px, double py)
    {
        double xDelta = sx2 - sx1;
        double yDelta = sy2 - sy1;

        // A zero-length segment would make the denominator below zero.
        if ((xDelta == 0) && (yDelta == 0))
        {
            throw new IllegalArgumentException("Segment start equals segment end");
        }

        // u is the fraction along the segment where P projects, and values outside 0..1 clamp to
        // the nearer end; for segment (0,0)-(10,0) and P (4,3), u = 40 / 100 = 0.4, giving (4,0).
        double u = ((px - sx1) * xDelta + (py - sy1) * yDelta) / (xDelta * xDelta + yDelta * yDelta);

        CoordPoint closestPoint;
        if (u < 0)
        {
            closestPoint = new CoordPoint(sx1, sy1);
        }
        else if (u > 1)
        {
            closestPoint = new CoordPoint(sx2, sy2);
        }
        else
        {
            closestPoint = new CoordPoint(Math.round(sx1 + u * xDelta), Math.round(sy1 + u * yDelta));
        }

        return closestPoint;
    }

    /**
     * Empties the folder recursively but keeps the folder itself; subfolders are emptied before
     * their own delete, because File.delete fails on a non-empty directory. A path that cannot be
     * listed does nothing, and failed deletes are ignored.
     */
    public static void deleteDirectoryContent(String path)
    {
        File file = new File(path);
        String[] myFiles;
        myFiles = file.list();
        if (myFiles != null)
        {
            for (int i = 0; i < myFiles.length; i++)
            {
                File myFile = new File(file, myFiles[i]);
                if (myFile.isDirectory())
                {
                    deleteDirectoryContent(path + "/" + myFiles[i]);
                }
                myFile.delete();
            }
        }
    }

    /**
     * Exact, case-sensitive name match in that folder only, not in its subfolders; false when the
     * folder cannot be listed.
     */
    public static boolean  isFileInFolder(String folderPath, String fileId)
    {
        File	file;
        String[] allFiles;
        boolean foundIt = false;

        file = new File(folderPath);
        allFiles = file.list();
        if (allFiles == null)
        {
            return false;
        }
        for (int i = 0; i < allFiles.length; i++)
        {
            if (allFiles[i].equals(fileId))
            {
                foundIt = true;
                break;
            }
        }
        return (foundIt);
    }

    public static boolean IsBetweenDate(Date min, Date date, Date max)
    {
        // Both bounds are exclusive: a date equal to min or max gives false.
        return date.after(min)  && date.before(max);
    }

    public static boolean CheckIsStringEmpty(String str)
    {
        if(str==null || str.equals(""))
            return  true;

        return  false;
    }

    public static boolean isAppExists(Activity activity, Intent intent)
    {
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        boolean isIntentSafe = activities.size() > 0;
        return isIntentSafe;
    }

    public static void  SetImageView(String imgName, ImageView imgView)
    {
        if(!CheckIsStringEmpty(imgName))
            ImageLoader.getInstance().displayImage(DataBaseVersionManager.GetServerPicture(imgName), imgView);
    }

    /**
     * Blocks the calling thread until the image is loaded; the bitmap is discarded.
     */
    public static void  LoadImage(String imgName)
    {
        if(!CheckIsStringEmpty(imgName))
            ImageLoader.getInstance().loadImageSync(DataBaseVersionManager.GetServerPicture(imgName));
    }

    public static Bitmap  LoadThemeIcon(String imgName)
    {
        if(!CheckIsStringEmpty(imgName))
           return ImageLoader.getInstance().loadImageSync(DataBaseVersionManager.GetServerPicture(imgName));

        return  null;
    }

    /**
     * A negative count subtracts years; Calendar moves 29 February to 28 February when the target
     * year is not a leap year.
     */
    public static Date AddYear(Date inputDate, int years)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(inputDate);
        cal.add(Calendar.YEAR, years);

        return cal.getTime();
    }

    public static void DeleteImageFromCache(String imgName)
    {
        if(!CheckIsStringEmpty(imgName))
        {
            // Only the disk cache is cleared, so the next load of that name fetches it again
            // unless memory still holds it.
            DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
            File file = diskCache.get(DataBaseVersionManager.GetServerPicture(imgName));
            if (file.exists())
            {
                Log.v(TAG, "Refresh img " + DataBaseVersionManager.GetServerPicture(imgName));
                file.delete();
            }
        }
    }

    /**
     * GoogleTTSEngine registers its callback under a request code and then starts the activity
     * with that same code, so the receiver can route the result back.
     */
    public static interface MPActivityResultReceiver
    {
        public void registerActivityResultCallback(MPActivityResultCallback acbCallback, int iRequestCode);
        public void runActivityForResult(Intent intent, int iRequestCode);
    }

    public static interface MPActivityResultCallback
    {
        public abstract void processActivityResult(int requestCode, int resultCode, Intent data);
    }
}
