/*
 * Downloads an APK over HTTP into the app's private files directory, checks that it is signed with
 * the same certificates as the running package, and hands it to the system installer. One shared
 * instance holds the application context, a downloading flag that turns away overlapping
 * downloads, and a weak reference to one DownloadListener that gets progress and the final result.
 * download writes to a timestamped .tmp file and closes the streams and the HTTP client. It then
 * runs verifySignatures on the finished file and renames it to the requested name only if that
 * passes. installApk later opens that name with an ACTION_VIEW intent.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ApkDownloader {
    
    /**
     * The one shared instance, created lazily by getInstance and kept for the life of the process.
     */
    private static ApkDownloader instance = null;
    
    private Context context;
    
    /**
     * Set at the start of download and cleared at its end; while it is true, further download
     * calls return false at once.
     */
    private boolean downloading;
    
    /**
     * Held weakly so the downloader never keeps a listener alive by itself; every notification
     * reads it again and skips the call once it is cleared.
     */
    private WeakReference listenerRef;
    
    private ApkDownloader(Context context) {
        this.context = context;
        downloading = false;
        // Starts empty so that notifications sent before setListener find null and are skipped.
        listenerRef = new WeakReference(null);
    }

    /**
     * Builds the instance with the given context on the first call only; the context passed on any
     * later call is ignored.
     */
    public static ApkDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new ApkDownloader(context);
        }
        return instance;
    }
    
    /**
     * Returns true only when every non-directory entry outside META-INF/ carries the same set of
     * certificates and that set matches the installed package's signatures in both count and
     * content. The first pass compares each entry's certificates with those of the first signed
     * entry. The second turns the collected certificates into Signature objects and compares them
     * with the GET_SIGNATURES result. Any I/O, encoding or runtime failure gives false.
     */
    @SuppressWarnings("unchecked")
    private boolean verifySignatures(File file) {
        boolean verified = false;
        Signature[] signatures;
        
        try {
            JarFile jar = new JarFile(file);
            int bufSize = 8192;
            // One buffer is reused for every entry, because readCertificates only needs the bytes
            // consumed, not kept.
            byte readBuffer[] = new byte[bufSize];
            
            // Iterate all files of the jar, in order to collect all certificates.
            Certificate[] certs = null;
            for (Enumeration entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry jarEntry = (JarEntry) entries.nextElement();
                
                // Ignore folders and files in META-INF/ folder
                if (
                    !jarEntry.isDirectory() 
                    && !jarEntry.getName().startsWith("META-INF/")) {
                    
                    // A null result covers both an unsigned entry and a read failure inside
                    // readCertificates, and either one rejects the whole file.
                    Certificate[] localCerts = 
                        readCertificates(jar, jarEntry, readBuffer);
                    if (localCerts == null) {
                        Log.e(
                            "ApkDownloader",
                            "File " + file.getName()
                                + " has no certificates at entry "
                                + jarEntry.getName()
                                + "; ignoring!");
                        jar.close();
                        return false;
                    } else if (certs == null) {
                        // The first signed entry sets the reference set that every later entry is
                        // compared with.
                        certs = localCerts;
                    } else {
                        // Check that all certificates are same among jar entries
                        for (int i = 0; i < certs.length; i++) {
                            boolean found = false;
                            for (int j = 0; j < localCerts.length; j++) {
                                if (certs[i] != null && certs[i].equals(localCerts[j])) {
                                    found = true;
                                    break;
                                }
                            }
                            // The length check catches an entry that holds the reference
                            // certificates plus extras: for reference {A} and entry {A, B}, A is
                            // found, but 1 != 2 rejects the file.
                            if (!found || certs.length != localCerts.length) {
                                Log.e(
                                    "ApkDownloader",
                                    "File " + file.getName()
                                        + " has mismatched certificates at entry "
                                        + jarEntry.getName() + "; ignoring!");
                                jar.close();
                                return false;
                            }
                        }
                    }
                }
            }
            jar.close();
            
            // An archive with no entries outside META-INF/ leaves certs null and is rejected here.
            if (certs != null && certs.length > 0) {
                int N = certs.length;
                signatures = new Signature[certs.length];
                for (int i = 0; i < N; i++) {
                    // getEncoded gives the certificate's encoded bytes, so each Signature compares
                    // by certificate content.
                    signatures[i] = new Signature(certs[i].getEncoded());
                }
            } else {
                return false;
            }
            
        } catch (CertificateEncodingException e) {
            Log.e("ApkDownloader", "Exception reading " + file.getName(), e);
            return false;
        } catch (IOException e) {
            Log.e("ApkDownloader", "Exception reading " + file.getName(), e);
            return false;
        } catch (RuntimeException e) {
            Log.e("ApkDownloader", "Exception reading " + file.getName(), e);
            return false;
        }           
            
        // Reached only when the jar pass succeeded, since every other path above returns, so
        // signatures is assigned by now.
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = 
                pm.getPackageInfo(
                    context.getPackageName(), 
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ApkDownloader", 
                    "Exception reading " + context.getPackageName(), e);
            return false;
        }
        
        verified = true;
        // Uses the same rule as between entries: every installed signature must appear among the
        // file's, and the two counts must be equal.
        for (int i = 0; i < packageInfo.signatures.length; i++) {
            boolean found = false;
            for (int j = 0; j < signatures.length; j ++) {
                if (
                        packageInfo.signatures[i] != null &&
                        packageInfo.signatures[i].equals(signatures[j])) {
                    found = true;
                    break;
                }                    
            }
            if (!found || packageInfo.signatures.length != signatures.length) {
                verified = false;
                Log.e(
                    "ApkDownloader",
                    "File " + file.getName()
                        + " has mismatched certificates with package "
                        + context.getPackageName() + "; ignoring!");
                break;
            }
        }

        return verified;
    }
    
    /**
     * Returns the certificates of one entry, or null when the entry is unsigned or reading fails;
     * the data it reads is thrown away.
     */
    private static Certificate[] readCertificates(JarFile jar, JarEntry je, byte[] readBuffer) {
        try {
            // We must read the stream for the JarEntry to retrieve
            // its certificates.
            int bufSize = 8192;
            InputStream is = new BufferedInputStream(jar.getInputStream(je), bufSize);
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {
                // not using
            }
            is.close();
            return je != null ? je.getCertificates() : null;
        } catch (IOException e) {
            Log.e("ApkDownloader", "Exception reading " + je.getName() + " in "
                + jar.getName(), e);
        } catch (RuntimeException e) {
            Log.e("ApkDownloader", "Exception reading " + je.getName() + " in "
                + jar.getName(), e);
        }
        return null;
    }
    
    /**
     * Deletes each file in the app's private files directory whose name ends in "." plus
     * nameSuffix; for example, "tmp" matches "1a2b.tmp".
     */
    private void deleteTempFiles(String nameSuffix) {
        String[] files = context.fileList();
        for (int i = 0; i < files.length; i++) {
            if (files[i].endsWith("." + nameSuffix)) {
                context.deleteFile(files[i]);
            }
        }
    }
    
    /**
     * The failure path of download: removes leftover .tmp files and any file already at the
     * destination name, then sends onDownloadFailed if a listener is still held.
     */
    private void cleanupFailedDownload(String fileName) {
        deleteTempFiles("tmp");
        context.deleteFile(fileName);
        DownloadListener listener = (DownloadListener)listenerRef.get();
        if (listener != null) {
            listener.onDownloadFailed();
        }
    }
    
    /**
     * Replaces any earlier listener, so only the most recent one is notified.
     */
    public final void setListener(DownloadListener listener) {
        listenerRef = new WeakReference(listener);
    }
    

    public final void installApk(String toInstall) {
        Uri resource = Uri.parse("file://" 
            + context.getFilesDir().getAbsolutePath() 
            + "/" + toInstall);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(
            resource,
            "application/vnd.android.package-archive");        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);        
        context.startActivity(intent);      
    }
    
   
    
     public final boolean isDownloading() {
        return downloading;
    }
    
    
    /**
     * Blocks until done, so it must run off the UI thread. It returns true only on HTTP 200, a
     * fully saved body, verified signatures and a successful rename; otherwise it deletes the
     * destination, sends onDownloadFailed and returns false. When a download is already running it
     * returns false without notifying anyone.
     */
    public final boolean download(String url, String destinationFile) {
        if (downloading) {
            return false;
        } else {
            downloading = true;
        }
        // Clears leftovers from earlier interrupted downloads before starting a new one.
        deleteTempFiles("tmp");
      
        // Names the file after the current time in hex, so 255 ms gives "ff.tmp", and the ".tmp"
        // suffix lets deleteTempFiles sweep it up later.
        String downloadFile = Long.toHexString(System.currentTimeMillis()) + ".tmp";
        boolean success;
        FileOutputStream out = null;
        InputStream in = null;
        DefaultHttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            // Any status other than 200 counts as a failure, including other 2xx codes.
            success =
                response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK;
            
            if (!success) {
                Log.e("ApkDownloader", "HTTP responce error.");
            } else {
                out = context.openFileOutput(downloadFile, Context.MODE_WORLD_READABLE);
                in = response.getEntity().getContent();
                byte datab[] = new byte[1024];
                int i;
                int loaded = 0;
                // Defaults total to 1 MiB when Content-Length is missing, so progress still has a
                // maximum. A non-numeric header throws NumberFormatException, which the catch
                // below treats as a failed download.
                int total = 1024 * 1024;
                Header lengthHeader[] = response.getHeaders("Content-Length");
                if (lengthHeader != null && lengthHeader.length > 0) {
                    Header header = lengthHeader[0];
                    if (header != null) {
                        total = Integer.parseInt(header.getValue());
                    }
                }
                // Stops at end of stream; progress is reported after each chunk on the downloading
                // thread.
                while ((i = in.read(datab)) > 0 ) {
                    loaded += i;
                    out.write(datab, 0, i);
                    DownloadListener listener = (DownloadListener)listenerRef.get();
                    if (listener != null) {
                        listener.onProgress(loaded, total);
                    }
                }
            }
        } catch (Exception e) { 
            Log.e("ApkDownloader", "Download failed.", e);
            success = false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e("ApkDownloader", "Download failed.", e);
                success = false;
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        
        // Verification runs only after the output stream is closed, so the jar reader sees the
        // complete file.
        if (success) {
            String filesDir = context.getFilesDir().getAbsolutePath() + "/";
            File downloaded = new File(filesDir + downloadFile);
            success = verifySignatures(downloaded);
            if (success) {
                File destination = new File(filesDir + destinationFile);
                success = downloaded.renameTo(destination);           
            }
            // On failure, the temp file goes with all other .tmp files, and the destination name
            // is removed as well.
            if (!success) {
                deleteTempFiles("tmp");
                context.deleteFile(destinationFile);
            }                         
            
            DownloadListener listener = (DownloadListener)listenerRef.get();
            if (listener != null) {
                if (success) {
                    listener.onDownloadComplete();
                } else {
                    listener.onDownloadFailed();
                }
            }            
        } else {                    
            cleanupFailedDownload(destinationFile);          
        }
        // Cleared only after the listener has been notified, so isDownloading still reports true
        // during those callbacks.
        downloading = false;
        return success;
    }
    
    
    /**
     * Checks for the file by opening it in the private files directory; any failure, not only a
     * missing file, reports false.
     */
    public final boolean fileExists(String fileName) {
        boolean exists = true;
        try {
            context.openFileInput(fileName).close();
        }catch(Exception e) {
            exists = false;
        }
        return exists;
    }
    
      
}
