/*
 * Manages a static queue of file names and downloads them one at a time on a background thread,
 * reporting progress and results to one listener through a Handler. Each file is fetched into a
 * temporary "download.tmp" and copied into external or internal app storage. The copy happens only
 * when its byte count equals the size encoded in the file name. Before each download the thread
 * checks the Wi-Fi preference and storage state, and it stops with an alert if either check fails,
 * leaving the queue intact. stopLoader and restoreLoader persist the queue to a private file
 * between sessions. Separate helpers fetch a short key or status string and post form data.
 */
package com.lanvavex.languagepractice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LoaderEngine {

	private static String sTri = "pKxB9pET+8sLuERUqSNN+MhGy8yQP6+arj+/XaO+";
	/**
	 * Returns the decimal text of 14 followed by sTri, with nothing else added.
	 */
	public static String getT(){
		return Integer.toString(14)+sTri;
	}
	
	/**
	 * Holds the type set by the latest loadFile call: SINGLE_TASK when the queue held only the new
	 * name, MULTIPLE_TASK otherwise. It is not reset when the queue drains.
	 */
	private static int taskType;
	
	private static final String LOADER_ARCHIVE_NAME = "loader_archive.dat";
	
	/**
	 * SINGLE_TASK and MULTIPLE_TASK are the values of taskType. CONNECTION_ALERT and STORAGE_ALERT
	 * are passed to onResourceUnavailable, and NOT_CONNECTED is what getConnectionStatus returns
	 * when no network is active.
	 */
	public static final int SINGLE_TASK = 1;
	public static final int MULTIPLE_TASK = 2;
	public static final int CONNECTION_ALERT = 1;
	public static final int STORAGE_ALERT = 2;
	public static final int NOT_CONNECTED = -1;
	
	public static int getTaskType(){
		return taskType;
	}
	private static void setTaskType(int taskType){
		LoaderEngine.taskType = taskType;
	}
	
	/**
	 * When this is false and external storage is not mounted, the loader raises a storage alert
	 * instead of downloading.
	 */
	private static boolean isInternalAllowed = false;
	
	/**
	 * Every callback is posted through applicationHandler, so it runs on that handler's thread.
	 * Each posted runnable checks listener again because it may have been removed before the
	 * runnable runs.
	 */
	public interface LoaderEngineListener {
		public void onStartLoading(String fileName);
		public void onLoadingProgress(String fileName, int progress);
		public void onFileLoaded(String fileName, boolean fileExists);
		public void onIOException(String fileName);
		public void onAccessReceived();
		public void onResourceUnavailable(int alertType);
	}	
	
	/**
	 * The head of the queue is the file being downloaded. It is removed only after its attempt
	 * ends, so isLoading and getLoaderQueue still see it during the transfer. The queue is
	 * concurrent because callers add names while the loader thread reads them.
	 */
	static Queue<String> filesQueue = new ConcurrentLinkedQueue<String> ();
	static LoaderEngineListener listener = null;
	/**
	 * Checked after each buffer written in downloadFile. The loader loop sets it back to false at
	 * the start of every iteration.
	 */
	static boolean stopLoading = false;
	static Context applicationContext;
	/**
	 * A Handler built with no Looper argument binds to the thread that initialises this class, so
	 * that thread must have a Looper or the constructor throws.
	 */
	static Handler applicationHandler = new Handler();
	
	public static void setLoaderEngineListener(LoaderEngineListener listener){
		LoaderEngine.listener = listener;
	}
	
	public static void removeLoaderEngineListener(){
		LoaderEngine.listener = null;
	}
	public static void fireOnAccessReceived(){
		if(LoaderEngine.listener!=null) LoaderEngine.listener.onAccessReceived();
	}
	
	public static void stopLoading(){
		
		stopLoading = true;
		
	}
	
	/**
	 * The context is stored only on the first call. A name already queued is added again; on its
	 * second turn downloadFile returns at once because the file exists, and onFileLoaded is still
	 * posted.
	 */
	public static void loadFile(Context context, String fileName){
		
		if(applicationContext==null) applicationContext = context;
		filesQueue.add(fileName);
		if(filesQueue.size()==1){
			setTaskType(LoaderEngine.SINGLE_TASK);
		}
		else {
			setTaskType(LoaderEngine.MULTIPLE_TASK);
		}
		// A thread that is still alive rereads the queue in its loop and picks up the new name. A
		// new thread starts only when none is running.
		if(!isLoading || loaderThread == null || !loaderThread.isAlive()){
			isLoading = true;
			loaderThread = new Thread(loader);
			loaderThread.start();
		}
		
	}	
	
	/**
	 * Resumes a queue left behind by an alert break or by restoreLoader, and never starts a second
	 * thread while one is alive.
	 */
	public static void pingLoader(){
		
		if(!filesQueue.isEmpty()){
			if(loaderThread == null || !loaderThread.isAlive()){
				isLoading = true;
				loaderThread = new Thread(loader);
				loaderThread.start();				
			}
		}
		
	}
	
	/**
	 * Returns true only for the name at the head of the queue, which is the one the loader thread
	 * is working on.
	 */
	public static boolean isLoading(String filename){
		
		if(filesQueue!=null&&filesQueue.size()>0)
			return filesQueue.peek().equals(filename) ? true : false;
		else return false;
		
	}
	
	public static void removeTask(String filename){
		
		filesQueue.remove(filename);
		
	}
	
	private static Thread loaderThread;
	/**
	 * Loops while names remain, at background priority. Each pass rechecks storage and network,
	 * downloads the head, and posts onFileLoaded. The first failed check ends the thread.
	 */
	private static Runnable loader = new Runnable() {
		
		public void run() {
			
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (!filesQueue.isEmpty()) {
				isLoading = true;
				stopLoading = false;
				final boolean storageAlert;
				final boolean connectionAlert;
				// A storage alert is raised only when neither external storage is mounted nor
				// internal storage is allowed.
				if(!isExternalStorageWritable() && !isInternalStorageAllowed()) storageAlert = true;
				else storageAlert = false;
				// A connection alert is raised only when Wi-Fi is emphasized and the active
				// network is not Wi-Fi. When Wi-Fi is not emphasized, even no connection passes
				// this check.
				if(!isWifiEmphasized() || getConnectionStatus(applicationContext) == ConnectivityManager.TYPE_WIFI) connectionAlert = false;
				else connectionAlert = true;	
				if(!connectionAlert && !storageAlert){
					
					final String fileName = filesQueue.peek();
					// This call returns early if the file already exists or no temp file can be
					// made. onFileLoaded therefore reports the real existence of the file rather
					// than assuming success.
					LoaderEngine.downloadFile(applicationContext, fileName);
					if(listener!=null)
		        		applicationHandler.post(new Runnable(){
		        			public void run() {
		        				if(listener!=null) listener.onFileLoaded(fileName, isFileExists(applicationContext, fileName));
		        			}
		        		});
					// The name is removed by value rather than polled, because removeTask or
					// clearLoader may have changed the queue during the download.
					if (!filesQueue.isEmpty()) filesQueue.remove(fileName);
					else isLoading = false;
					
				}else{
					isLoading = false;
					if(listener!=null){
						//сначала сообщаем о сети, потом о памяти
						applicationHandler.post(new Runnable(){
			        		public void run() {
			        			if(listener!=null){
			        				if(connectionAlert)
			        					listener.onResourceUnavailable(CONNECTION_ALERT);
			        				else if(storageAlert) listener.onResourceUnavailable(STORAGE_ALERT);
			        			}    						
			        		}
			        	});
					}else{
						applicationHandler.post(new Runnable(){
			        		public void run() {
			        			Toast.makeText(applicationContext, "Загрузка прервана", Toast.LENGTH_LONG).show();			    				
			        		}
			        	});
					}
					// Leaves the remaining names queued, so pingLoader or startLoader can resume
					// them once the condition clears.
					break;
				}
				
			}
			                    
        } 
	};
	
	static boolean isLoading = false;
	
	
	private static File externalPath;
	private static File internalPath;
	/**
	 * Both directories are cached on the first call, so only the first context passed here
	 * determines them.
	 */
	private static void buildPaths(Context context){
		
		if(externalPath==null){
			externalPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/");
		}
		if(internalPath==null) internalPath = context.getFilesDir();
		
	}
	
	
	/*
	 * 
	 * Загружает файл с сервера во временный файл и сохраняет его
	 * 
	 * */
	
	static void downloadFile(final Context context, String fileName) {
		// Nothing is fetched or posted when a copy exists in either directory.
		if (isFileExists(context, fileName)) return;
		final String startedFile = fileName;
		if(listener!=null) applicationHandler.post(new Runnable(){
			public void run() {
				if(listener!=null) listener.onStartLoading(startedFile);
			}
		});
		InputStream in = null;
		BufferedOutputStream bos = null;		
		File f = getTempFile(context);
		
		if (null == f) return;
		
		// Stays true while reading from the connection and is false only around the write. An
		// exception thrown inside bos.write is therefore reported as a save error, and any other
		// exception as a server error.
		boolean isServerError = true;
		try {
			
			URL url = new URL("http://downloads.example/download_text?filename="+fileName);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			in = new BufferedInputStream(conn.getInputStream());
			bos = new BufferedOutputStream(new FileOutputStream(f));
			byte[] buffer = new byte[1024];
			int len = 0;
			long last_update = System.currentTimeMillis();
			long completed_bytes = 0;
			// Parsed from the file name, for example "lesson_204800.txt" gives 204800. Both the
			// progress calculation and fileSaver rely on it.
			long dueLength = getDueSize(startedFile);
			while ((len = in.read(buffer)) != -1) {
				isServerError = false;
				bos.write(buffer, 0, len);
				isServerError = true;
				completed_bytes+=len;
				// Progress is posted at most about once every 40 ms, so the handler queue is not
				// flooded with one post per 1024-byte buffer.
				if(System.currentTimeMillis()-last_update>40){
					last_update = System.currentTimeMillis();
					// For example, 102400 bytes done out of 204800 expected gives 10240000 /
					// 204800 = 50.
					final int progress = (int)((completed_bytes*100)/dueLength);
					if(listener!=null) applicationHandler.post(new Runnable(){
		        		public void run() {
		    				if(listener!=null) listener.onLoadingProgress(startedFile, progress);
		    			}
		        	});
				}
				// Stops mid-transfer. The shorter temp file then fails the size check in fileSaver
				// and is not copied.
				if(stopLoading) break;
			}
			isServerError = false;
		} catch (Exception e) {
			final boolean isServerErrorFinal = isServerError;
			applicationHandler.post(new Runnable(){
        		public void run() {
					if(isServerErrorFinal) Toast.makeText(applicationContext, "Ошибка сервера. Попробуйте загрузить позже.", Toast.LENGTH_LONG).show();
					else Toast.makeText(applicationContext, "Ошибка сохранения. Возможно не хватает свободной памяти.", Toast.LENGTH_LONG).show();
    			}
        	});
			// Cleared here so that a failure while closing the streams is not reported as a server
			// error a second time.
			isServerError = false;
		} finally {
				try {
					if(in!=null) in.close();
					if(bos!=null) bos.close();
				} catch (Exception e2) {
					final boolean isServerErrorFinal = isServerError;
					applicationHandler.post(new Runnable(){
		        		public void run() {
							if(isServerErrorFinal) Toast.makeText(applicationContext, "Ошибка сервера. Попробуйте загрузить позже.", Toast.LENGTH_LONG).show();
							else Toast.makeText(applicationContext, "Не удалось закрыть поток.", Toast.LENGTH_LONG).show();
		    			}
		        	});					
				} finally {
					// saveFile runs after every attempt, including failures and stops. Because
					// fileSaver copies only a temp file of the expected length, a partial download
					// is discarded.
					saveFile(context, fileName, f);				
				}			
		}
		
	}
	
	/**
	 * Saves to external storage when it is mounted, otherwise to internal storage only if that is
	 * allowed. The temp file is removed in every case.
	 */
	private static void saveFile(Context context, String fileName, File f){
		if (isExternalStorageWritable()){
			buildPaths(context);
			externalPath.mkdirs();
        	if (externalPath.isDirectory()) {
        		File file = new File(externalPath, fileName);
        		LoaderEngine.fileSaver(context, file, f);
        	}        		
        }
        else if (isInternalStorageAllowed()) {    
        	File file = new File(context.getFilesDir(), fileName);
        	fileSaver(context, file, f);
        }
    	// deleteFile looks in both directories, so the temp file is removed wherever getTempFile
    	// placed it.
    	LoaderEngine.deleteFile(context, "download.tmp");
	}
	
	// временный файл для загрузки
	private static File getTempFile(Context context){
		// The temp file goes in the external directory when storage is mounted, otherwise in
		// internal files regardless of isInternalAllowed. The result is null only when the
		// external directory cannot be created.
		File f = null;
		if (isExternalStorageWritable()){
			buildPaths(context);
			externalPath.mkdirs();
        	if (externalPath.isDirectory()) {
        		f = new File(externalPath, "download.tmp");
        	}        		
        }
        else {
        	f = new File(context.getFilesDir(), "download.tmp");
        }
		return f;
	}

	static void fileSaver(Context context, File file, File f) {
		// The copy is skipped unless the temp length equals the size encoded in the destination
		// name. After the channels close, a destination of the wrong length is deleted.
		if (f.length() == getDueSize(file.getName())) {
			FileChannel src = null;
			FileChannel dst = null;
			try {
				try {
					src = new FileInputStream(f).getChannel();
					dst = new FileOutputStream(file).getChannel();
					dst.transferFrom(src, 0, src.size());
				} finally {
					try {
						if (src != null) src.close();
					} finally {
						try {
							if (dst != null) dst.close();
						} finally {
							// файл неполного размера удаляем
							if (LoaderEngine.isFileExists(context, file.getName()) && file.length() != getDueSize(file.getName()))
								LoaderEngine.deleteFile(context, file.getName());
						}
					}
				}
			} catch (Exception e) {
				// при ошибке сохранения загрузка прерывается
				clearLoader();
				// clearLoader has already emptied the queue, so the loader loop ends after this
				// file.
				if(listener!=null){
					final String filename = file.getName();
					applicationHandler.post(new Runnable(){
		        		public void run() {
		        			if(listener!=null) 
		    					listener.onIOException(filename);
		    					
		    			}
					});
				}else{
					applicationHandler.post(new Runnable(){
		        		public void run() {
		        			Toast.makeText(applicationContext, "Процесс загрузки остановлен. Не удалось сохранить файл.", Toast.LENGTH_LONG).show();			    				
		    			}
					});
				}
			}
		}
	}
	
	/**
	 * Returns true if the name exists in either the external or the internal directory.
	 */
	public static boolean isFileExists(Context context, String filename){
		boolean ret;
		
		buildPaths(context);
		ret = (new File(externalPath, filename)).exists();
		ret = ret || (new File(internalPath, filename)).exists();
		
		return ret;
		
	}
	
	/**
	 * Prefers the external copy, falls back to the internal one, and returns null when neither
	 * exists.
	 */
	public static File makeFile(Context context, String filename){
		File file = null;
		
		buildPaths(context);
		file = new File(externalPath, filename);
		if (!file.exists()) {
			file = new File(internalPath, filename);
			if (!file.exists()) file = null;
		}
		
		return file;
		
	}	
	
	/**
	 * Returns false only if an existing copy could not be deleted. When no copy exists at all, it
	 * returns true.
	 */
	public static boolean deleteFile(Context context, String filename){
		boolean ret = true;
		
		buildPaths(context);
		File f = new File(externalPath, filename);
		if(f.exists() && !f.delete()) ret = false;
		f = new File(internalPath, filename);
		if(f.exists() && !f.delete()) ret = false;
		
		return ret;
		
	}
	
	private static DecimalFormat deciFormatter = new DecimalFormat("0.0"); 
	
	/**
	 * Takes the text between the last underscore and the final four characters. For example,
	 * "words_1048576.txt" gives 1048576. A name without those digits makes Long.valueOf throw.
	 */
	private static long getDueSize(String filename){
		
		return Long.valueOf(filename.substring(filename.lastIndexOf("_") + 1, filename.length() - 4));
	}
	
	/**
	 * Divides the same number by 1048576 and formats it with one decimal. For example,
	 * "words_2621440.txt" gives "2.5".
	 */
	public static String getSizeLabel(String filename){
		
		return deciFormatter.format(Double.valueOf(filename.substring(filename.lastIndexOf("_") + 1, filename.length() - 4)).doubleValue() / 1048576);
		
	}
	
	public static String[] getLoaderQueue(){
		
		// Returns a snapshot array whose first element is the file in progress.
		return filesQueue == null ? null : filesQueue.toArray(new String[0]);
		
	}	
	
	public static void startLoader(Context context){
		
		applicationContext = context;
		pingLoader();
		
	}
	
	/**
	 * Restores the queue only when the current one is empty. The archive is deleted after any read
	 * attempt, so it is used once. The result is true only if the restored queue has names.
	 */
	public static boolean restoreLoader(Context context){
		
		if ((filesQueue == null || filesQueue.size() <= 0)) {
			String[] filesList = context.fileList(); 
			for (String fileName : filesList) {
				if (fileName.equals(LoaderEngine.LOADER_ARCHIVE_NAME)) {
					try {
						ObjectInputStream ois = new ObjectInputStream(context.openFileInput(LoaderEngine.LOADER_ARCHIVE_NAME));
						try {
							if(filesQueue!=null) LoaderEngine.filesQueue.clear();
							// The deserialized object replaces the queue field itself instead of
							// being copied into the existing queue.
							LoaderEngine.filesQueue = (Queue<String>) ois.readObject();
						} catch (Exception e) {
							
						} finally {
							ois.close();
						}
					} catch (IOException e) {	}
					context.deleteFile(LoaderEngine.LOADER_ARCHIVE_NAME);
					if (filesQueue != null && filesQueue.size() > 0) return true;
				}
			}
			return false;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Writes the queue to the private archive before clearing it and signalling the running
	 * download to stop. When the queue is empty, nothing is written or stopped.
	 */
	public static void stopLoader(Context context){
		
		if (filesQueue != null && filesQueue.size() > 0) {
			try {
				ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(LoaderEngine.LOADER_ARCHIVE_NAME, Context.MODE_PRIVATE));
				try {
					oos.writeObject(filesQueue);
					oos.flush();
				} catch (Exception e) {
					
				} finally {
				    oos.close();
				}
			} catch (IOException e) {	}
			
			LoaderEngine.clearLoader();
			LoaderEngine.stopLoading();
			
		}
		
	}	
	
	/**
	 * Empties the queue and marks the loader idle. A running thread still finishes its current
	 * buffer loop unless stopLoading is also set.
	 */
	public static void clearLoader(){
		
		if(LoaderEngine.filesQueue!=null) LoaderEngine.filesQueue.clear();
		LoaderEngine.isLoading = false;
		
	}
	
	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	/* Checks if external storage is shared via USB */
	public static boolean isExternalStorageShared() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_SHARED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	public static boolean isInternalStorageAllowed(){
		return LoaderEngine.isInternalAllowed; 
	}
	
	public static void setInternalStorageAllowed(boolean value){
		LoaderEngine.isInternalAllowed = value;
	}
	
	public static boolean isLoaderEmpty(){
		
		return filesQueue.size() == 0 ? true : false;
		
	}
	
	private static boolean isWifiEmphasized = true;
	
	public static boolean isWifiEmphasized(){
		return isWifiEmphasized;
	}
	
	public static void setWifiEmphasized(boolean value){
		LoaderEngine.isWifiEmphasized = value;
	}
	
    /**
     * Returns a ConnectivityManager type such as TYPE_WIFI for a connected active network, or
     * NOT_CONNECTED.
     */
    public static int getConnectionStatus(Context context){    	
    	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
    	NetworkInfo ni = connMgr.getActiveNetworkInfo();    	
    	if(ni!=null && ni.isConnected()) return ni.getType();
    	else return NOT_CONNECTED;
    }
    
    /*
     * 
     * Метод скачивает ключ с сервера
     * 
     * */
    
    public static String downloadKey(String myurl) throws Exception {
		// Returns null for any status other than 200. Network and parse exceptions propagate to
		// the caller, and the stream is closed in every case.
		InputStream is = null;
		// Only read the first 100 characters of the response.
		int len = 100;
		try {
			URL url = new URL(myurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			int response = conn.getResponseCode();
			// readKey makes a single read of at most 100 characters, so any marker beyond that is
			// not seen.
			if(response==HttpURLConnection.HTTP_OK){
				is = conn.getInputStream();
	
				// Convert the InputStream into a string
				String contentAsString = readKey(is, len);
				return contentAsString;
			}else{
				return null;
			}

		} finally {
			if (is != null) {
				is.close();
			} 
		}
	}
   
    /*
     * 
     * Метод скачивает статус с сервера
     * 
     * */
    
    public static String downloadStatus(String myurl) throws Exception {
		// Works like downloadKey, but the body is parsed by readStatus.
		InputStream is = null;
		// Only read the first 100 characters of the response.
		int len = 100;
		try {
			URL url = new URL(myurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			int response = conn.getResponseCode();
			if(response==HttpURLConnection.HTTP_OK){
				is = conn.getInputStream();
	
				// Convert the InputStream into a string
				String contentAsString = readStatus(is, len);
				return contentAsString;
			}else{
				return null;
			}

		} finally {
			if (is != null) {
				is.close();
			} 
		}
	}
    
	private static String readStatus(InputStream stream, int len) throws Exception {
		Reader reader = null;
		reader = new InputStreamReader(stream, "UTF-8");
		char[] buffer = new char[len];
		
		// Only one read call is made, so only what that call returns is parsed.
		int responseLength = reader.read(buffer);
		String response = new String(buffer, 0, responseLength);
		int startLimit = response.indexOf(':');
		int endLimit = response.indexOf('#', startLimit + 1);
		// Requires both markers and at least one character between them. For example, "state:ok#"
		// gives "ok", while "state:#" or text without ':' gives null.
		if(endLimit-startLimit!=1 && startLimit!=-1 && endLimit!=-1){
			return response.substring(startLimit + 1, endLimit);
		}else{
			return null;
		}
	}
    	
    private static String readKey(InputStream stream, int len) throws Exception {
		Reader reader = null;
		reader = new InputStreamReader(stream, "UTF-8");
		char[] buffer = new char[len];
		
		int responseLength = reader.read(buffer);
		String response = new String(buffer, 0, responseLength);
		// Takes the text between the first two '#' characters. For example, "x#AB12#y" gives
		// "AB12".
		int startLimit = response.indexOf('#');
		int endLimit = response.indexOf('#', startLimit + 1);
		if(endLimit-startLimit!=1 && startLimit!=-1 && endLimit!=-1){
			return response.substring(startLimit + 1, endLimit);
		}else{
			return null;
		}
	}
	
	/**
	 * Posts five form fields encoded in cp1251 and returns true only if the full response body
	 * contains "received". Any exception yields false.
	 */
	public static boolean sendApplication(String id, String email, String name, String status, String date){
		
		HttpURLConnection conn = null;
		String content, response = "";

		boolean result = false;
		
		try {
			URL url = new URL("http://www.service.example/access_msg_71.php");
			content = URLEncoder.encode("id","cp1251") + "=" + URLEncoder.encode(id,"cp1251") + "&" + URLEncoder.encode("email","cp1251") + "=" + URLEncoder.encode(email,"cp1251") + "&" + URLEncoder.encode("name","cp1251") + "=" + URLEncoder.encode(name,"cp1251") + "&" + URLEncoder.encode("status","cp1251") + "=" + URLEncoder.encode(status,"cp1251") + "&" + URLEncoder.encode("p_date","cp1251") + "=" + URLEncoder.encode(date,"cp1251") ;
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// The form is already URL-encoded to ASCII, so its byte count matches the characters
			// the PrintWriter sends.
			conn.setFixedLengthStreamingMode(content.getBytes().length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			PrintWriter out = new PrintWriter(conn.getOutputStream()); 

			out.print(content);
			out.close();
			// Starts the query

			Scanner inStream = new Scanner(conn.getInputStream());
			
			while (inStream.hasNextLine()) {
				response += (inStream.nextLine());
			}
			inStream.close();
			
			if(response.contains("received")){
				result = true;
			}else{
				result = false;
			}

		} catch (Exception e) {

		} finally {
			if (conn != null) {
				conn.disconnect();
			} 
		}
		
		
		if(result){
			return true;
		}else{
			return false;
		}

	}
	
	public static void sendPurchaseInfo(String id, String email, String name, String status, String date){
		
		HttpURLConnection conn = null;
		String content;
		
		try {
			URL url = new URL("http://www.service.example/purchase.php");
			// The parameters go to differently named fields: id becomes prod_id, email becomes
			// order_id, name becomes day, status becomes month, and date becomes year.
			content = URLEncoder.encode("prod_id","cp1251") + "=" + URLEncoder.encode(id,"cp1251") + "&" + URLEncoder.encode("order_id","cp1251") + "=" + URLEncoder.encode(email,"cp1251") + "&" + URLEncoder.encode("day","cp1251") + "=" + URLEncoder.encode(name,"cp1251") + "&" + URLEncoder.encode("month","cp1251") + "=" + URLEncoder.encode(status,"cp1251") + "&" + URLEncoder.encode("year","cp1251") + "=" + URLEncoder.encode(date,"cp1251") ;
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setFixedLengthStreamingMode(content.getBytes().length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			PrintWriter out = new PrintWriter(conn.getOutputStream()); 

			out.print(content);
			out.close();
			// Starts the query

			Scanner inStream = new Scanner(conn.getInputStream());
			
			// The response is read to the end and discarded. Errors are swallowed, so the caller
			// gets no result.
			while (inStream.hasNextLine()) {
				inStream.nextLine();
			}
			inStream.close();

		} catch (Exception e) {

		} finally {
			if (conn != null) {
				conn.disconnect();
			} 
		}

	}

}
