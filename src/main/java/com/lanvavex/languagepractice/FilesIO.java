/*
 * Reads a lesson file stored as little-endian binary: a type string, then either the free or the
 * protected layout, each building an OpenedText. Embedded mp3 data is copied to app-private files
 * before the text and its words, entries and phrases are read. tuneLoadedPositions then turns
 * phrase character borders into word indices and shifts word positions past '\r' characters. Both
 * loadExample overloads report any read failure as false.
 */
package com.lanvavex.languagepractice;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ListIterator;

public class FilesIO {
    
	/**
	 * Reused by every readString call for strings of up to 1024 bytes. Longer strings go through a
	 * ByteArrayOutputStream instead.
	 */
	private static byte[] buffer = new byte[1024];
	
	/**
	 * The 4-byte length is byte-reversed because DataInputStream reads big-endian while the file
	 * stores little-endian. For example, bytes 05 00 00 00 give 5, and five bytes are then decoded
	 * in the given charset. A negative length is rejected, and a short stream ends in an
	 * EOFException from readFully.
	 */
	private static String readString(DataInputStream fis, String charsetName) throws IOException{
		int string_length=Integer.reverseBytes(fis.readInt());
		if (string_length < 0) throw new IOException();
		if (string_length <= buffer.length) {
			fis.readFully(buffer, 0, string_length);
			return new String(buffer, 0, string_length, charsetName);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copyBytes(fis, bytes, string_length);
		return new String(bytes.toByteArray(), charsetName);
	}
	
	/**
	 * Copies exactly size bytes in chunks of up to 4096. For example, 10000 bytes go as 4096, 4096
	 * and 1808.
	 */
	private static void copyBytes(DataInputStream fis, OutputStream out, int size) throws IOException{
		byte[] chunk = new byte[4096];
		int remaining = size;
		while (remaining > 0) {
			int count = Math.min(remaining, chunk.length);
			fis.readFully(chunk, 0, count);
			out.write(chunk, 0, count);
			remaining -= count;
		}
	}
	
	/**
	 * Overwrites file_name in app-private storage. The stream is closed in finally even when
	 * copying fails partway.
	 */
	private static void extractSoundFile(DataInputStream fis, int snd_size, String file_name, Context context) throws IOException{
		if (snd_size < 0) throw new IOException();
		BufferedOutputStream snd_out = null;
		try {
			snd_out = new BufferedOutputStream (context.openFileOutput(file_name, Context.MODE_PRIVATE));
			copyBytes(fis, snd_out, snd_size);
		} finally {
			if (snd_out != null) snd_out.close();
		}
	}
	
    /**
     * Tags match case-insensitively: "free" or "full_free" selects the free layout, and
     * "protected" or "full" selects the protected one. Any IOException, including an unknown tag,
     * leaves the result false. A failure while closing dis or is also turns a success into false.
     */
    public static boolean loadExample(InputStream is, Context context) throws IOException{
    	// returns true if example opened successfully
    	boolean loadingSuccess = false;
    	DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
		try {
		    String file_type = readString(dis, "Cp1251");
		    if (file_type.equalsIgnoreCase(("free"))||file_type.equalsIgnoreCase(("full_free"))) FilesIO.loadFreeFile(dis, context);
		    else if (file_type.equalsIgnoreCase(("protected"))||file_type.equalsIgnoreCase(("full"))) FilesIO.loadProtectedFile(dis, context);
		    else throw new IOException();
		    loadingSuccess = true;
		} catch (IOException fne){
		} finally {
			try {
				dis.close();
				is.close();
			} catch (IOException closeException) {
				loadingSuccess = false;
			}
		}
    	return loadingSuccess;
    }
    
    /**
     * If the file cannot be opened, returns false before anything is read.
     */
    public static boolean loadExample(File fileToOpen, Context context) throws IOException{
    	// returns true if example opened successfully
    	boolean loadingSuccess = false;
    	DataInputStream dis;
    	try {
    		dis = new DataInputStream(new BufferedInputStream(new FileInputStream(fileToOpen)));
    	} catch (IOException fne){
    		return loadingSuccess;
    	}
		try {
		    String file_type = readString(dis, "Cp1251");
		    if (file_type.equalsIgnoreCase(("free"))||file_type.equalsIgnoreCase(("full_free"))) FilesIO.loadFreeFile(dis, context);
		    else if (file_type.equalsIgnoreCase(("protected"))||file_type.equalsIgnoreCase(("full"))) FilesIO.loadProtectedFile(dis, context);
		    else throw new IOException();
		    loadingSuccess = true;
		} catch (IOException fne){
		} finally {
			try {
				dis.close();
			} catch (IOException closeException) {
				loadingSuccess = false;
			}
		}
    	return loadingSuccess;
    }
    
    /**
     * Read order: bitrate, words-sound size and data, info, text, then four counts (words,
     * text-sound size, entries, phrases), text-sound data, words, entries and phrases. Every int
     * is byte-reversed and every string is read in Cp1251.
     */
    private static void loadFreeFile (DataInputStream fis, Context context) throws IOException{
    // processes free encoded file throwing exceptions
    	int w_cntr, d_cntr, f_cntr, text_mp3_size, words_mp3_size;
   	
    	OpenedText active_text=OpenedText.createOpenedText();
    	active_text.setBitrate(Integer.reverseBytes(fis.readInt()));
    	
    	words_mp3_size=Integer.reverseBytes(fis.readInt()); // words sound file
    	if (words_mp3_size!=0){
    		extractSoundFile(fis, words_mp3_size, "wds_snd.mp3", context);
    		active_text.setWordsSound("wds_snd.mp3");
    	}

    	active_text.setInfo(readString(fis, "Cp1251")); // info
    	
    	String originalText=readString(fis, "Cp1251");
    	active_text.setOriginalText(originalText);
    	
    	w_cntr=Integer.reverseBytes(fis.readInt());
    	text_mp3_size=Integer.reverseBytes(fis.readInt());
    	d_cntr=Integer.reverseBytes(fis.readInt());
    	f_cntr=Integer.reverseBytes(fis.readInt());
    	
    	if (text_mp3_size!=0){
    		extractSoundFile(fis, text_mp3_size, "txt_snd.mp3", context);
    		active_text.setTextSound("txt_snd.mp3");
    	}
    	
    	int i;
    	for (i=0; i<w_cntr; i++){
    		// Each word record starts with an int that is read and discarded, followed by
    		// char_from, char_to and two strings.
    		fis.readInt();
    		active_text.addWord(new OpenedText.Word(
    				Integer.reverseBytes(fis.readInt()),
    				Integer.reverseBytes(fis.readInt()),
    				readString(fis, "Cp1251"),
    				readString(fis, "Cp1251")));
    	} // creating Words
    	
    	for (i=0; i<d_cntr; i++){
    		// Java evaluates arguments left to right, so the two strings are read before the two
    		// ints, matching the record layout.
    		active_text.addEntry(new OpenedText.Entry(readString(fis, "Cp1251"), readString(fis, "Cp1251"), Integer.reverseBytes(fis.readInt()), Integer.reverseBytes(fis.readInt())));
    	} // creating Entries

    	// Each phrase record is a discarded int, then start and end character positions kept in
    	// bordersList, then two ints and a string for the Phrase. Its word indices begin at 0 and
    	// are set later by tuneLoadedPositions.
    	ArrayList<int[]> bordersList = new ArrayList<int[]>();
    	for (i=0; i<f_cntr; i++){
    		fis.readInt();
    		int[] borders = new int[2];
			borders[0]=Integer.reverseBytes(fis.readInt());
    		borders[1]=Integer.reverseBytes(fis.readInt());
    		bordersList.add(borders);
    		
        	active_text.addPhrase(new OpenedText.Phrase(0, 0,
        			Integer.reverseBytes(fis.readInt()),
        			Integer.reverseBytes(fis.readInt()),
        			readString(fis, "Cp1251")));
    	} // creating Phrases
    	int[][] phrasesBorders = bordersList.toArray(new int[bordersList.size()][]);

    	tuneLoadedPositions(active_text, originalText, phrasesBorders);
    }
      
    /**
     * Throws before reading anything if access is not granted, so loadExample returns false. The
     * layout differs from the free one: text sound first, counts ordered as phrases, words-sound
     * size, entries, words, and the words read last.
     */
    private static void loadProtectedFile (DataInputStream fis, Context context) throws IOException{
    // processes protected file, only when access is granted
    	
    	if (!CollectionActivity.isAccess()) throw new IOException();
    	
    	int w_cntr, d_cntr, f_cntr, text_mp3_size, words_mp3_size;
    	
    	OpenedText active_text=OpenedText.createOpenedText();
    	text_mp3_size=Integer.reverseBytes(fis.readInt());
    	
    	if (text_mp3_size!=0){
    		extractSoundFile(fis, text_mp3_size, "txt_snd.mp3", context);
    		active_text.setTextSound("txt_snd.mp3");
    	}
    	
    	active_text.setBitrate(Integer.reverseBytes(fis.readInt()));
    	
    	f_cntr=Integer.reverseBytes(fis.readInt());
        words_mp3_size=Integer.reverseBytes(fis.readInt());
        d_cntr=Integer.reverseBytes(fis.readInt());
        w_cntr=Integer.reverseBytes(fis.readInt());
        if (words_mp3_size!=0){
    		extractSoundFile(fis, words_mp3_size, "wds_snd.mp3", context);
    		active_text.setWordsSound("wds_snd.mp3");
    	}
        active_text.setInfo(readString(fis, "Cp1251")); // info
    	
    	String originalText=readString(fis, "Cp1251");
    	active_text.setOriginalText(originalText);
    	
    	int i;
    	for (i=0; i<d_cntr; i++){
    		active_text.addEntry(new OpenedText.Entry(readString(fis, "Cp1251"), readString(fis, "Cp1251"), Integer.reverseBytes(fis.readInt()), Integer.reverseBytes(fis.readInt())));
    	} // creating Entries

    	ArrayList<int[]> bordersList = new ArrayList<int[]>();
    	for (i=0; i<f_cntr; i++){
    		fis.readInt();
    		int[] borders = new int[2];
			borders[0]=Integer.reverseBytes(fis.readInt());
    		borders[1]=Integer.reverseBytes(fis.readInt());
    		bordersList.add(borders);
    		
        	active_text.addPhrase(new OpenedText.Phrase(0, 0,
        			Integer.reverseBytes(fis.readInt()),
        			Integer.reverseBytes(fis.readInt()),
        			readString(fis, "Cp1251")));
    	} // creating Phrases
    	int[][] phrasesBorders = bordersList.toArray(new int[bordersList.size()][]);
    	
    	for (i=0; i<w_cntr; i++){
    		fis.readInt();
    		active_text.addWord(new OpenedText.Word(Integer.reverseBytes(fis.readInt()),
    				Integer.reverseBytes(fis.readInt()),
    				readString(fis, "Cp1251"),
    				readString(fis, "Cp1251")));
    	} // creating Words
    	
    	tuneLoadedPositions(active_text, originalText, phrasesBorders);
    }
    
    /**
     * The phrase borders are matched against the words' unshifted positions, so this must happen
     * before the '\r' shift below. j is never reset, so phrases must follow text order and each
     * border must equal some word's char_from or char_to exactly. For example, in "ab\r\ncd" the
     * word "cd" at 4..6 has one '\r' before it and becomes 3..5, while "ab" at 0..2 is unchanged.
     */
    private static void tuneLoadedPositions(OpenedText active_text, String originalText, int[][] phrasesBorders){
    	
    	ArrayList<Integer> newlinesPositions = getNewlinePositions(originalText, '\r');
    	
    	int j=0;
    	for (int i=0; i<active_text.getPhrasesCount(); i++){
    		while(active_text.getWordByIndex(j).getChar_from()!=phrasesBorders[i][0])j++;
        	active_text.getPhraseByIndex(i).setWord_from(j);
        	while(active_text.getWordByIndex(j).getChar_to()!=phrasesBorders[i][1])j++;
        	active_text.getPhraseByIndex(i).setWord_to(j);
    	} // setting Phrases' borders

    	ListIterator<Integer> it = newlinesPositions.listIterator();
    	int nlCntr=0;
    	int nlPsn=originalText.length();
    	if (it.hasNext()) nlPsn=it.next();
    	for (int i=0; i<active_text.getWordsCount(); i++){
    		int from=active_text.getWordByIndex(i).getChar_from();
    		int to=active_text.getWordByIndex(i).getChar_to();
    		// The comparison is strict, so a word starting exactly at a '\r' is not shifted by it.
    		// Once the '\r' positions run out, nlPsn becomes the text length and the loop stops
    		// advancing.
    		while (from>nlPsn&&nlPsn<originalText.length()){
    			nlCntr++;
    			if (it.hasNext()) nlPsn=it.next();
    			else nlPsn=originalText.length();
    		}

    		active_text.getWordByIndex(i).setChar_from(from-nlCntr);
    		active_text.getWordByIndex(i).setChar_to(to-nlCntr);
    	} // correcting positions to reflect the absence of encoded \r symbols
    	
    }
    
    /**
     * Returns every index of newlineChar in ascending order, or an empty list if there is none.
     * For example, "a\rb\r" gives [1, 3].
     */
    private static ArrayList<Integer> getNewlinePositions(String textToScan, char newlineChar){
    	ArrayList<Integer> newlinePositions = new ArrayList<Integer>();
    	int psn = textToScan.indexOf(newlineChar, 0);
    	while (psn!=-1){
    		newlinePositions.add(psn);
    		psn++;
    		psn = textToScan.indexOf(newlineChar, psn);
    	}
    	return newlinePositions;
    }
    
}
