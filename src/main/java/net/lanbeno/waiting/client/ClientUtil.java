/*
 * Keeps the app's Client record as JSON in client.txt under MainApplication.DATA_DIR and fills in
 * its device id, local IPv4 address and disk-space fields. MakeClient sets MainApplication.CLIENT
 * and WAITS, which saveClient, getIp and getDf then use, so MakeClient has to run first. Those
 * three hold CLIENT.lock while they read or write the shared client. There are also helpers that
 * decode image files at a reduced size on a background thread, and helpers that mask names.
 */
package net.lanbeno.waiting.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ImageView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.Log;

public class ClientUtil {

  /**
   * Falls back to a fresh Client if the saved file is missing, empty or unreadable; version and
   * id are overwritten on every call.
   */
  public static void MakeClient(final Context ctx) {

    Client c;
    try (final BufferedReader br = new BufferedReader(
      new InputStreamReader(new FileInputStream(new File(MainApplication.DATA_DIR, "client.txt")), "UTF-8"))) {
      c = new Gson().fromJson(br, Client.class);
    } catch (final Exception e) {
      Log.out(e);
      c = new Client();
    }
    // An empty file parses to null.
    if (c == null) {
      c = new Client();
    }
    c.init();

    c.version = 1;
    c.verName = "1.0";

    // adb shell settings get secure android_id
    c.id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
    // Left-pads with zeros up to 16 characters, so "1a2b" becomes "0000000000001A2B"; longer ids
    // are left as they are.
    while (c.id.length() < 16) {
      c.id = "0" + c.id;
    }

    // Each call puts a new wrapper with a new lock in place, so code still holding the old wrapper
    // no longer shares its lock.
    MainApplication.CLIENT = new ClientWrapper(c);

    MainApplication.WAITS = new WaitsWrapper();
  }

  public static void saveClient() {
    // Holding the lock keeps getIp and getDf from changing fields while the JSON snapshot is being
    // built.
    synchronized (MainApplication.CLIENT.lock) {
      try (final BufferedWriter bw = new BufferedWriter(
        new OutputStreamWriter(new FileOutputStream(new File(MainApplication.DATA_DIR, "client.txt")), "UTF-8"))) {
        bw.write(new Gson().toJson(MainApplication.CLIENT.client));
        bw.flush();
      } catch (final Exception e) {
        Log.out(e);
      }
    }
  }

  /**
   * Splits the first 16 characters into four groups, so "0000000000001A2B" becomes
   * "0000-0000-0000-1A2B". Characters past 16 are dropped, and a shorter or null id ends up in the
   * error string.
   */
  public static String getDevIdHumanReadable(final Client c) {
    try {
      return c.id.substring(0, 4) + "-" + c.id.substring(4, 8) + "-" + c.id.substring(8, 12) + "-" + c.id.substring(12, 16);
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return "DEV-ID ERROR";
  }

  /**
   * Stores the first address without a colon (IPv4) from the first up, non-loopback, non-virtual,
   * non-point-to-point interface that has a hardware address. If there is no active network or no
   * match, ipLocal is set to "". Errors from the interface listing propagate.
   */
  public static void getIp(final Activity activity) throws Exception {

    final ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    String localIpAddress = "";
    if (activeNetworkInfo != null) {
      for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual() && !networkInterface.isPointToPoint() && networkInterface.getHardwareAddress() != null) {

          for (final InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
            final String tmpAddr = inetAddress.getHostAddress();

            if (!tmpAddr.isEmpty() && tmpAddr.indexOf(':') < 0) {
              localIpAddress = tmpAddr;
              break;
            }
          }
          // Leaves the outer loop once an address has been found, so later interfaces can't
          // override it.
          if (!localIpAddress.isEmpty()) {
            break;
          }
        }
      }
    }

    synchronized (MainApplication.CLIENT.lock) {
      MainApplication.CLIENT.client.ipLocal = localIpAddress;
    }
  }

  /**
   * The sizes are read outside the lock, but both are stored under it so readers see the two
   * values together.
   */
  public static void getDf() {
    final long total = MainApplication.DATA_DIR.getTotalSpace();
    final long free = MainApplication.DATA_DIR.getUsableSpace();

    synchronized (MainApplication.CLIENT.lock) {
      MainApplication.CLIENT.client.total = total;
      MainApplication.CLIENT.client.free = free;
    }
  }

  /**
   * If the view has not been laid out yet, both sizes are 0; the sample size then stays 1 and the
   * full-size image is decoded.
   */
  public static void lazyLoad(final ImageView iv, final File f, final Runnable callback) {
    lazyLoad(iv, iv.getWidth(), iv.getHeight(), f, callback);
  }

  /**
   * Decoding runs on a new thread, and the results are posted to the view's thread. The callback
   * is posted even when decoding returns null.
   */
  public static void lazyLoad(final ImageView iv, final int width, final int height, final File f, final Runnable callback) {
    new Thread(() -> {
      final Bitmap bm = loadBitmap(f, width, height);
      if (bm != null) {
        iv.post(() -> iv.setImageBitmap(bm));
      }
      if (callback != null) {
        iv.post(callback);
      }
    }).start();
  }

  /**
   * The first pass reads only the dimensions, and the second decodes the pixels with the computed
   * sample size.
   */
  private static Bitmap loadBitmap(final File f, final int reqWidth, final int reqHeight) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
  }

  /**
   * Returns the largest power of two that keeps both decoded sides at or above the request. For a
   * 4000×3000 image with a 1000×750 request, the halves are 2000×1500; 1 passes, 2 passes
   * (1000≥1000, 750≥750) and 4 fails, so the result is 4, giving exactly 1000×750.
   */
  private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
    int inSampleSize = 1;

    final int height = options.outHeight;
    final int width = options.outWidth;
    if (height > reqHeight || width > reqWidth) {
      int halfHeight = height / 2;
      int halfWidth = width / 2;

      // When both requested sizes are 0, every comparison would be ≥0 and the doubling would never
      // stop; this guard ends it.
      while ((reqHeight > 0 || reqWidth > 0) && (halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  /**
   * Keeps one character of a two-character name and two characters of a longer one, then appends a
   * single ○: "AB" becomes "A○" and "ABCD" becomes "AB○". Names of length 0 or 1 are returned
   * unchanged.
   */
  public static String maskName(final String name) {
    switch (name.length()) {
      case 0: case 1:
        return name;
      case 2:
        return name.substring(0, 1) + "○";
      default:
        return name.substring(0, 2) + "○";
    }
  }

  /**
   * Masks like maskName and then adds " 님", including to names that were left unmasked.
   */
  public static String maskName2(final String name) {
    switch (name.length()) {
      case 0: case 1:
        return name + " 님";
      case 2:
        return name.substring(0, 1) + "○ 님";
      default:
        return name.substring(0, 2) + "○ 님";
    }
  }
}
