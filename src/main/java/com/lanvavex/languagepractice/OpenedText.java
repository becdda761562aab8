/*
 * Holds one loaded text as a single shared instance, with its words, phrases and dictionary
 * entries, plus static selection state: the caret position and the current word, phrase and entry.
 * Loader code calls createOpenedText and then fills the lists with addWord, addPhrase and
 * addEntry. Words are located by character offsets, phrases by word indices and byte offsets into
 * a sound file, and entries by a case-insensitive key. Every navigation method turns a target word
 * into its starting character and passes it to updateSelection, which recomputes the current word,
 * phrase and entry. The static getters expose that selection to the UI and to PlayerEngine, which
 * calls getDelayAndUpdate during text playback so the selection follows the audio.
 */
package com.lanvavex.languagepractice;

import java.util.ArrayList;
import java.util.List;

public class OpenedText {

	private	static String sCh =  "tkEDbImYyaPrX7DxuzREIOtDT0yEaDq7UmQ5muJjlJmz7KwIot" +
									"CcZPVJfZsMIBLoosM9mOKCM1oS3GM1jkeL0Wv";
	/**
	 * Window in milliseconds that getDelayAndUpdate converts to bytes; when playback is this close
	 * to a phrase's end, the selection moves on to the next phrase.
	 */
	private static final int PRECISION_MILLISEC = 100;
	private static OpenedText openedText = null;
	private static String openedFilename = null;
	/**
	 * -1 means nothing is selected yet; updateSelection clamps its input to 0 or more, so its
	 * first call always differs from this value and is applied.
	 */
	private static int currentPsn = -1;
	private static float fontSize = 0.0f;
	private static Word currentWord;
	private static Phrase currentPhrase;
	private static Entry currentEntry;
	/**
	 * When false, the next setToNextWord only sets it and stays on the current word; the phrase
	 * moves clear it so that a phrase's first word is not skipped.
	 */
	private static boolean firstWordPlayed = false;
	/**
	 * This field and the pivot fields are only stored and returned for callers; nothing in this
	 * class reads them.
	 */
	private static float selectionRatio;
	private static float pivotPsn;
	private static int pivotOffset;
	
	private	static String getC(){
		return "88" + sCh;
	}
	
	public static String getCP(){
		return getC() + PlayerEngine.getP();
	}

	public static String getOpenedFilename() {
		// Returns null while no text instance exists, even if a name was set.
		return openedText == null ? null : openedFilename;
	}
	public static void setOpenedFilename(String openedFilename) {
		OpenedText.openedFilename = openedFilename;
	}

	public static boolean isLoaded(){
		// True only when an instance exists and all three lists are non-empty.
		return openedText == null ? false : 
			(openedText.words == null || openedText.words.size() == 0) ? false :
				(openedText.phrases == null || openedText.phrases.size() == 0) ? false :
					(openedText.dictionary == null || openedText.dictionary.size() == 0) ? false :
						true ;
	}

	public static int getSelectedPosition() {
		return currentPsn;
	}
	public static void setSelectedPosition(int sel_pos) {
		currentPsn = sel_pos;
	}
	public static float getSelectionRatio() {
		return selectionRatio;
	}
	public static void setSelectionRatio(float sel_ratio) {
		selectionRatio = sel_ratio;
	}

	public static void setFontSize(float f){
		fontSize = f;
	}
	public static float getFontSize(){
		return fontSize;
	}
	
	/**
	 * Used as the divisor for time = 8 * bytes / bitrate, so it is in bits per millisecond; for
	 * example, 128 turns 16000 bytes into 1000 ms. A value of 0 makes every time conversion throw
	 * ArithmeticException.
	 */
	private int bitrate;
	private String info;
	private String originalText;
	private List<Phrase> phrases;
	private List<Word> words;
	private List<Entry> dictionary;
	private String wordsSound;
	private String textSound;
	
	/**
	 * Only createOpenedText calls this constructor, so there is at most one instance.
	 */
	private OpenedText() {
		super();
		currentPsn = -1;
		phrases = new ArrayList<Phrase>();
		words = new ArrayList<Word>();
		dictionary = new ArrayList<Entry>();
		bitrate = 0;
		info = "";
		
	}
	
	public static OpenedText getOpenedText() {
		  return openedText;
	}
	/**
	 * Reuses the existing instance by clearing it in place; info becomes null rather than "" here.
	 * Only currentPsn is reset, so currentWord, currentPhrase and currentEntry keep their old
	 * objects until the next updateSelection.
	 */
	public static OpenedText createOpenedText() {
		if (openedText != null) {
			openedText.phrases.clear();
			openedText.words.clear();
			openedText.dictionary.clear();
			openedText.bitrate = 0;
			openedText.info = null;
			openedText.originalText = null;
			openedText.wordsSound = null; 
			openedText.textSound = null;
			currentPsn = -1;
		} else {
			openedText = new OpenedText();
		}
		return openedText;
	}
	
	public static void setToNextWord() {
		// indexOf compares by identity because Word does not override equals; a word not in the
		// list gives -1, and the next word is then index 0.
		int wrd = openedText.words.indexOf(currentWord);
		if (wrd < openedText.words.size() -1) {
			if (firstWordPlayed) {
				int crh = openedText.words.get(wrd+1).getChar_from();
				updateSelection(crh);
			}
		}
		firstWordPlayed = true;
	}

	public static void setToNextFirstWord() {
		setToNextPhrase();
		firstWordPlayed = true;
	}
	/**
	 * Goes to the first word of the current phrase, or to the previous phrase if already there.
	 * For example, from word 7 in a phrase starting at word 5 it goes to word 5, and a second call
	 * goes to the previous phrase.
	 */
	public static void setToPreviousFirstWord() {
		int wrd = openedText.words.indexOf(currentWord);
		if (wrd != currentPhrase.getWord_from()) {
			int crh = openedText.words.get(currentPhrase.getWord_from()).getChar_from();
			updateSelection(crh);
		} else {
			setToPreviousPhrase();
		}
		firstWordPlayed = true;
	}

	/**
	 * firstWordPlayed is not set here directly, but updateSelection sets it to true whenever the
	 * position actually changes.
	 */
	public static void setToPreviousWord() {
		int wrd = openedText.words.indexOf(currentWord);
		// must be 0 minimum
		if (wrd > 0) {
			int crh = openedText.words.get(wrd-1).getChar_from();
			updateSelection(crh);
		}
	}
	
	/**
	 * At the last phrase the selection stays put, but the flag is still cleared.
	 */
	public static void setToNextPhrase() {
		int ph = openedText.phrases.indexOf(currentPhrase);
		if (ph < openedText.phrases.size() -1) {
			int crh = openedText.words.get(openedText.phrases.get(ph+1).getWord_from()).getChar_from();
			updateSelection(crh);
		}
		firstWordPlayed = false;
	}
	
	public static void setToPreviousPhrase() {
		int ph = openedText.phrases.indexOf(currentPhrase);
		// must be 0 minimum
		if (ph > 0) {
			int crh = openedText.words.get(openedText.phrases.get(ph-1).getWord_from()).getChar_from();
			updateSelection(crh);
		}
		firstWordPlayed = false;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when there are no phrases or words.
	 */
	public static void setToStart() {
		int crh = openedText.words.get(openedText.phrases.get(0).getWord_from()).getChar_from();
		updateSelection(crh);
		firstWordPlayed = false;
	}

	/**
	 * Acts only when the clamped position differs from the stored one, so repeating the same
	 * position leaves the flag unchanged.
	 */
	public static void updateSelection(int psn) {
		int sel_start = psn < 0 ? 0: psn;
		if (currentPsn != sel_start) {
			  currentPsn = sel_start;
			  // currentPsn is already updated at this point; if a lookup throws, the fields
			  // assigned before it hold new values and the rest keep old ones. currentEntry
			  // becomes null when no dictionary key matches the word.
			  try { // words or phrases may be still have no data
				currentWord = openedText.getWordByCaret(sel_start);
				currentPhrase = openedText.getPhraseByCaret(sel_start);
				currentEntry = openedText.getEntryByKey(currentWord.getWord());
			  } catch(Exception e){}
			  firstWordPlayed = true;
		 }
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getOriginalText() {
		return originalText;
	}

	public void setOriginalText(String originalText) {
		// Collapses CRLF line endings to single newlines; a null argument throws
		// NullPointerException.
		this.originalText = originalText.replace("\r\n", "\n");
	}
	
	public void addPhrase(Phrase item) {
		phrases.add(item) ;
	}
	
	public void addWord(Word item) {
		words.add(item) ;
	}
	
	public void addEntry(Entry item) {
		dictionary.add(item) ;
	}
	
		public Phrase getPhraseByIndex(int index){
		return phrases.get(index);
	}
	
	/**
	 * Returns the first phrase whose last word ends at or after the caret, so the phrases must be
	 * in text order. A caret past the end returns the last phrase, and an empty list throws.
	 */
	public Phrase getPhraseByCaret(int caretPsn) throws Exception{
		for (Phrase ph : this.phrases) {
			Word word = getWordByIndex(ph.getWord_to());
			if(word.getChar_to() >= caretPsn)
				return ph;
		}
		return phrases.get(phrases.size() - 1);
	}
	
	/**
	 * Returns the first phrase whose sound ends at or after the byte offset, or the last phrase
	 * when the offset is past all of them.
	 */
	private Phrase getPhraseByByte(int bytePlayed){
		for(Phrase ph : this.phrases) {
			if (bytePlayed <= ph.sound_to)
				return ph;
		}
		return this.phrases.get(phrases.size() -1);
	}
	
	/**
	 * Same formula as getPhraseSoundStartTime; for example, sound_from 16000 at bitrate 128 gives
	 * 1000 ms.
	 */
	public static int getPhraseStartTime(){
		return (8 * currentPhrase.getSound_from()) / openedText.getBitrate();
	}

	/**
	 * Phrase length in milliseconds; for example, 32000 bytes at bitrate 128 gives 2000 ms.
	 */
	public static int getPhraseDuration(){
		return (8 * (currentPhrase.getSound_to() - currentPhrase.getSound_from())) / openedText.getBitrate();
	}
	
	public static int getPhraseSoundStart(){
		return currentPhrase.getSound_from();
	}
	
	public static int getPhraseSoundStartTime(){
		return (8 * currentPhrase.getSound_from()) / openedText.getBitrate();
	}
	
	public static int getPhraseSoundLength(){
		return currentPhrase.getSound_to() - currentPhrase.getSound_from();
	}
	
	/**
	 * Guards against a null phrase, unlike getPhraseEnd and getWordEnd, which check only
	 * openedText.
	 */
	public static int getPhraseStart(){
		if (openedText != null && currentPhrase != null)
			return openedText.getWordByIndex(currentPhrase.getWord_from()).getChar_from();
		else
			return 0;
	}
	/**
	 * Returns "" only when no text exists; a null currentWord throws.
	 */
	public static String getWordTranslation(){
		return openedText != null ? currentWord.getTranslation() : "";
	}
	public static String getPhraseTranslation(){
		return openedText != null ? currentPhrase.getTranslation() : "";
	}
	public static String getDictionaryEntry(){
		return openedText != null && currentEntry != null ? currentEntry.getEntry() : "";
	}
	public static int getPhraseEnd(){
		return openedText != null ? openedText.getWordByIndex(currentPhrase.getWord_to()).getChar_to() : 0; 
	}
	public static int getWordStart(){
		if (openedText != null && currentWord != null)
			return currentWord.getChar_from();
		else
			return 0;
	}
	public static int getWordEnd(){
		return openedText != null ? currentWord.getChar_to() : 0;
	}
	/**
	 * Byte range of the current word's dictionary sound, read by PlayerEngine.startPlayWord;
	 * throws when currentEntry is null.
	 */
	public static int getWordSoundStart(){
		return currentEntry.getSound_from();
	}
	public static int getWordSoundLength(){
		return currentEntry.getSound_to() - currentEntry.getSound_from();
	}
	
	public Word getWordByIndex(int index){
		return words.get(index);
	}
	
	/**
	 * Returns the first word whose end is at or after the caret, so a caret in a gap maps to the
	 * next word. With words [0,4] and [6,10], caret 5 gives the second word.
	 */
	public Word getWordByCaret(int caretPsn) throws Exception{
		for (Word word : this.words) {
			if(word.getChar_to() >= caretPsn)
				return word;
		}
		return words.get(words.size() - 1);
	}
	
	public Entry getEntryByIndex(int index){
		return dictionary.get(index);
	}
	
	/**
	 * Returns the first case-insensitive match, or null if there is none.
	 */
	public Entry getEntryByKey(String key) throws Exception{
		for (Entry entry : this.dictionary) {
			if (entry.getKey().equalsIgnoreCase(key))
				return entry;
		}
		return null;
	}
	
	/**
	 * Spans the characters char_from to char_to of the original text; word is the lookup key for
	 * dictionary entries.
	 */
	public static class Word {
		private int char_from ;
		private int char_to;
		private String translation;
		private String word;
		
		public Word(int char_from, int char_to, String word, String translation) {
			super();
			this.char_from = char_from;
			this.char_to = char_to;
			this.word = word;
			this.translation = translation;
		}

		public int getChar_from() {
			return char_from;
		}

		public void setChar_from(int char_from) {
			this.char_from = char_from;
		}

		public int getChar_to() {
			return char_to;
		}

		public void setChar_to(int char_to) {
			this.char_to = char_to;
		}

		public String getTranslation() {
			return translation;
		}

		public void setTranslation(String translation) {
			this.translation = translation;
		}

		public String getWord() {
			return word;
		}

		public void setWord(String word) {
			this.word = word;
		}
	}

	/**
	 * word_from and word_to index into the words list; sound_from and sound_to are byte offsets
	 * that PlayerEngine uses as a file offset and length.
	 */
	public static class Phrase {
		private int word_from;
		private int word_to;
		private int sound_from;
		private int sound_to;
		private String translation;
		
		public Phrase(int word_from, int word_to, int sound_from, int sound_to,
				String translation) {
			super();
			this.word_from = word_from;
			this.word_to = word_to;
			this.sound_from = sound_from;
			this.sound_to = sound_to;
			this.translation = translation;
		}

		public int getWord_from() {
			return word_from;
		}

		public void setWord_from(int word_from) {
			this.word_from = word_from;
		}

		public int getWord_to() {
			return word_to;
		}

		public void setWord_to(int word_to) {
			this.word_to = word_to;
		}

		public int getSound_from() {
			return sound_from;
		}

		public void setSound_from(int sound_from) {
			this.sound_from = sound_from;
		}

		public int getSound_to() {
			return sound_to;
		}

		public void setSound_to(int sound_to) {
			this.sound_to = sound_to;
		}

		public String getTranslation() {
			return translation;
		}

		public void setTranslation(String translation) {
			this.translation = translation;
		}
		
	}
	
	/**
	 * key is matched against Word.getWord; sound_from and sound_to are byte offsets of the entry's
	 * audio.
	 */
	public static class Entry {
		private String key;
		private String entry;
		private int sound_from;
		private int sound_to;
		
		public Entry(String key, String entry, int sound_from, int sound_to) {
			super();
			this.key = key;
			this.entry = entry;
			this.sound_from = sound_from;
			this.sound_to = sound_to;
		}

		public String getEntry() {
			return entry;
		}

		public void setEntry(String entry) {
			this.entry = entry;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public int getSound_from() {
			return sound_from;
		}

		public void setSound_from(int sound_from) {
			this.sound_from = sound_from;
		}

		public int getSound_to() {
			return sound_to;
		}

		public void setSound_to(int sound_to) {
			this.sound_to = sound_to;
		}
		
	}

	public String getWordsSound() {
		return wordsSound;
	}

	public void setWordsSound(String wordsSound) {
		this.wordsSound = wordsSound;
	}

	public String getTextSound() {
		return textSound;
	}

	public void setTextSound(String textSound) {
		this.textSound = textSound;
	}

	public int getWordsCount() {
		return words.size();
	}

	public int getPhrasesCount() {
		return phrases.size();
	}
	
	public int getEntriesCount() {
		return dictionary.size();
	}

	/**
	 * Converts the playback time to bytes and picks the phrase to select and the delay until the
	 * next check. With bitrate 128, precision_bytes is 1600; at 5000 ms, byte_span is 80000. If
	 * the phrase ends at 90000, it stays on that phrase and waits 8*10000/128 = 625 ms. If it ends
	 * at 81000, it moves to the next phrase. Returning 0 tells PlayerEngine to stop rescheduling.
	 */
	public static int getDelayAndUpdate(int currentPosition) {
		int precision_bytes = (openedText.bitrate * PRECISION_MILLISEC) / 8;
		int change_controller_delay = 0;
		int byte_span = (openedText.bitrate * currentPosition) / 8;
		Phrase currPhrase = openedText.getPhraseByByte(byte_span);
		if (currPhrase.sound_to - byte_span > precision_bytes){
			// still well before the next phrase: select the current one and wait for its end
			updateSelection(openedText.words.get(currPhrase.word_from).char_from);
			change_controller_delay = (8 * (currPhrase.sound_to - byte_span)) / openedText.bitrate;
		} else {
			if (openedText.phrases.indexOf(currPhrase) == openedText.phrases.size() -1){
				// last phrase: nothing more to schedule
				updateSelection(openedText.words.get((currPhrase.word_from)).char_from);
				change_controller_delay = 0;
			}
			else{
				// close to the end of the current phrase: jump to the next one
				Phrase nextPhrase = openedText.phrases.get(openedText.phrases.indexOf(currPhrase)+ 1);
				updateSelection(openedText.words.get(nextPhrase.word_from).char_from);
				change_controller_delay = (8*(nextPhrase.sound_to - byte_span)) / openedText.bitrate;
			}
		} 
		return change_controller_delay;
	}

	public static int getPivotOffset() {
		return pivotOffset;
	}

	public static void setPivotOffset(int pivotOffset) {
		OpenedText.pivotOffset = pivotOffset;
	}

	public static float getPivotPsn() {
		return pivotPsn;
	}

	public static void setPivotPsn(float pivotPsn) {
		OpenedText.pivotPsn = pivotPsn;
	}
}
