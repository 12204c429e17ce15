/*
 * Holds one process-wide dictionary of numbered definitions, loaded in the background from a
 * decrypted raw resource, and answers text and number searches over it. ensureLoaded starts a
 * worker thread that runs loadWords. loadWords decrypts the resource through doHelp, stores one
 * Word per line in mDict and only then sets mLoaded. Searches iterate mDict directly and return
 * the shared Word objects. getMatches and getMatchesWithSubs match the query after firstUpper and
 * sort with DefinitionComparator, while getMatchesLevenshtein scores single query words and sorts
 * with DistanceComparator, writing the score into each shared Word.
 */
package it.alex.smorfiafree;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SmorfiaDictionary {
	/** Tag used with log messages. */
	private static final String TAG = "SmorfiaDictionary";

	/**
	 * Keyed by the zero-based line index assigned in loadWords; a concurrent map because loading
	 * runs on a worker thread while searches may iterate it.
	 */
	private final ConcurrentHashMap<Integer, Word> mDict =
			new ConcurrentHashMap<Integer, Word>();
	/**
	 * volatile so other threads see the value written by the loader thread; it becomes true only
	 * after every line has been stored.
	 */
	private volatile boolean mLoaded = false;
	/**
	 * Assigned as the last step of the static initializer, after DESINENZE and SCARTI exist.
	 */
	private static final SmorfiaDictionary sInstance;
	
	/**
	 * Upper bound of the MEDIUM level in distanceLevel and the cutoff for stem matches in
	 * getMatchesLevenshtein.
	 */
	private static final int MIN_DISTANCE_OUTPUT = 6;
	private static List<String> DESINENZE;
	/**
	 * Compared against query words after firstUpper, so entries use the same capitalised form,
	 * e.g. "Della".
	 */
	private static List<String> SCARTI;

	public int getCount() {
		return mDict.size();
	}
	
	public static SmorfiaDictionary getInstance() {
		return sInstance;
	}
	
	private SmorfiaDictionary() {
	}
	
	public boolean isLoaded() {
		return mLoaded;
	}
	
	/**
	 * The synchronized check does not wait for the thread it starts, so two calls made before
	 * loading ends can start two threads; loadWords is synchronized and rechecks mLoaded, so only
	 * the first actually reads the file. An IOException is rethrown unchecked on the worker
	 * thread.
	 */
	public synchronized void ensureLoaded(final Resources resources) {
		if (!mLoaded)
			(new Thread(new Runnable() {
		        public void run() {
		        	try {
						loadWords(resources);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
		        }
		    })).start();
	}
	
	/**
	 * One dictionary entry; distance is mutable scratch space, starts at Integer.MAX_VALUE and is
	 * overwritten by each getMatchesLevenshtein call.
	 */
	public static class Word {
		public enum DistanceLevel {
			LOW, MEDIUM, HIGH
		}

		public final int id;
		public int distance = Integer.MAX_VALUE;
		public final String definition;
		public final String number;
		public final String tag;
		
		@Override
		public String toString() {
			return "Word [distanceLevel=" + distanceLevel() + ", distance="
					+ distance + ", definition=" + definition + ", number="
					+ number + "]";
		}

		/**
		 * Splits at the first comma, so "3,Gatta" gives number "3" and definition "Gatta"; a line
		 * without a comma makes indexOf return -1 and the number substring throws.
		 */
		public Word(final int id, final String line) {
			this.id = id;
			definition = line
					.substring(line.indexOf(',') + 1, line.length());
			number = line.substring(0, line.indexOf(','));
			tag = new String();
		}
		
		public Word(final int id, final String definition, final String number) {
			this.id = id;
			this.definition = definition;
			this.number = number;
			this.tag = new String();
		}
		
		public Word(final int id, final String definition, final String number, final String tag) {
			this.id = id;
			this.definition = definition;
			this.number = number;
			this.tag = tag;
		}
		
		/**
		 * args[0] is the number and args[1] the definition, the same order as in a resource line.
		 */
		public Word(final int id, final String[] args) {
			this.id = id;
			this.definition = args[1];
			this.number = args[0];
			this.tag = new String();
		}

		/**
		 * 0 or below gives HIGH (exact matches and the negative counts set in
		 * getMatchesLevenshtein), 1 to 6 gives MEDIUM, and anything larger, including the initial
		 * MAX_VALUE, gives LOW; e.g. 4 is MEDIUM and 7 is LOW.
		 */
		public final DistanceLevel distanceLevel() {
			return distance <= 0 ? DistanceLevel.HIGH : (distance >= 1 && distance <= SmorfiaDictionary.MIN_DISTANCE_OUTPUT ? DistanceLevel.MEDIUM : DistanceLevel.LOW);
		}
		
		/**
		 * Sorts case-insensitively by the text from the query onward, then by the text before it;
		 * with query "Ga", "Bella Gatta" compares as "Gatta" and "Gallo" as "Gallo", so "Gallo"
		 * comes first. Both definitions must contain the query, or indexOf gives -1 and substring
		 * throws. The fields are per-call scratch, so one instance must not be used by two threads
		 * at once.
		 */
		static class DefinitionComparator implements Comparator<Word> {
			private String query = "";
			private int iOne = 0, iOther = 0;
			private String sOne = "", sOther = "";
			
			public DefinitionComparator() {
				this.query = "";
			}
			
			public DefinitionComparator(final String query) {
				this.query = query;
			}
			
			@Override
			public int compare(final Word one, final Word other) {
				int c;
				if (query.length() > 0) {
					iOne = one.definition.indexOf(query);
					iOther = other.definition.indexOf(query);	
					sOne = one.definition.substring(iOne);
					sOther = other.definition.substring(iOther);
					c = sOne.compareToIgnoreCase(sOther);
					if (c == 0)
						c = one.definition.substring(0, iOne).compareToIgnoreCase(other.definition.substring(0, iOther));
				} else
					c = one.definition.compareToIgnoreCase(other.definition);
				return c;
			}
		}
		
		/**
		 * Ascending distance, so the negative multi-match scores come before any edit distance.
		 */
		static class DistanceComparator implements Comparator<Word> {
			public DistanceComparator() {
			}

			@Override
			public int compare(final Word one, final Word other) {
				return one.distance - other.distance;
			}
		}
	}
	
	/**
	 * Needs at least 7 input bytes and reads only those 56 bits. Each output byte gets 7 data bits
	 * in bits 1 to 7 and a low bit chosen so the byte holds an odd number of set bits.
	 */
	public static byte[] addParity(final byte[] in) {
		byte[] out = new byte[8];

		int outIndex = 1;
		int bitCount = 0;
		// spreads the 56 bits of the first 7 bytes over 8 bytes, the low bit of each byte being the parity bit
		for (int i = 0; i < 56; i++) {
			// Input bits are read from the last of the 7 bytes backwards, least significant bit
			// first, and written into out from index 7 backwards, so byte order is kept; outIndex
			// starts at 1 because bit 0 of each byte is reserved for parity.
			if ((in[6 - i / 8] & (1 << (i % 8))) > 0) {
				out[7 - outIndex / 8] |= (1 << (outIndex % 8)) & 0xff;
				bitCount++;
			}
			// After every 7th data bit, the low bit is set when the count is even, and the extra
			// increment skips the next byte's parity position; e.g. bits 0 to 6 land in out[7]
			// bits 1 to 7, and bit 7 lands in out[6] bit 1.
			if ((i + 1) % 7 == 0) {
				if (bitCount % 2 == 0)
					out[7 - outIndex / 8] |= 1;
				outIndex++;
				bitCount = 0;
			}
			outIndex++;
		}

		return out;
	}
	
	/**
	 * Wraps sources in a stream that decrypts DES in CBC mode with PKCS5 padding as it is read;
	 * the key is built by addParity from the same array used as the IV. If cipher setup throws,
	 * the message is logged and null is returned.
	 */
	private static InputStream doHelp(InputStream sources) {
		final byte[] iv = new byte[] { 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00 };
		final byte[] in = iv;
		byte[] out = addParity(in);
		final SecretKey key = new SecretKeySpec(out, "DES");
		final AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		Cipher cipher;
		InputStream sourcesout = null;
		try {
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
			sourcesout = new CipherInputStream(sources, cipher);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return sourcesout;	
	}
	
	/**
	 * Decodes the decrypted bytes as ISO-8859-1 and turns each line into a Word. If reading
	 * throws, mLoaded stays false while the entries already added remain in mDict; closing the
	 * BufferedReader also closes the decrypting and raw streams under it.
	 */
	private synchronized void loadWords(final Resources resources)
			throws IOException {
		if (!mLoaded) {
			final InputStream inputStream = resources
		    		.openRawResource(R.raw.smorfia);
			BufferedReader reader = new BufferedReader(new InputStreamReader(doHelp(inputStream), Charset.forName("8859_1")
						.newDecoder()));

			int id = 0;
			try {
				String line;
				while ((line = reader.readLine()) != null)
					mDict.put(id, new Word(id++, line));
			} finally {
				reader.close();
			}
			mLoaded = true;
		}
	}
	
	/**
	 * Returns null for an id that is not loaded.
	 */
	public Word getMatch(final int id) {
		return mDict.get(id);
	}
	
	/**
	 * The result comes from a HashSet, so it does not keep the input order.
	 */
	public static String[] removeDuplicate(final String[] array)
	{
	     Set<String> set = new HashSet<String>(Arrays.asList(array));
	     return set.toArray(new String[set.size()]);

	}
	
	/**
	 * Replaces the listed accented vowels with plain ones, then uppercases the first character and
	 * each character after an apostrophe, "(" or a space, lowercasing the rest; "l'acqua (santa)"
	 * becomes "L'Acqua (Santa)". Matching is case-sensitive afterwards, so definitions must use
	 * this same form.
	 */
	public static String firstUpper(String s)
	{
	    s = s.replace('à', 'a').replace('è', 'e').replace('é', 'e').replace('ì', 'i').replace('ò', 'o').replace('ù', 'u');
	    String stringOut = "";
	    boolean first = true;
	    for (char c : s.toCharArray())
	    {
	        stringOut += first ? Character.toUpperCase(c) : Character.toLowerCase(c);
	        switch(c)
	        {
	        case '\'':
	        case '(':
	        case ' ':
	            first = true;
	            break;
	        default:
	            first = false;
	            break;
	        }
	    }

	    return stringOut;
	}

	/**
	 * Keeps definitions containing the normalised query as a case-sensitive substring, so "gatto"
	 * searches for "Gatto"; a blank query matches every entry, and they are then sorted by full
	 * definition.
	 */
	public ArrayList<Word> getMatches(final String query) {
		final String q = firstUpper(query.trim());
		final ArrayList<Word> list = new ArrayList<Word>();
		Word w;
		for (Iterator<Integer> itr = mDict.keySet().iterator(); itr.hasNext();) {
			w = mDict.get(itr.next());
			if (w.definition.contains(q)) {
				list.add(w);
			}
		}
		Collections.sort(list, new Word.DefinitionComparator(q));
		return list;
	}
	
	/**
	 * Splits the normalised query on non-word characters, drops duplicates, and skips words of 2
	 * characters or less and words in SCARTI. For each remaining word it collects definitions
	 * containing it, scored by edit distance to the whole definition, then, for each ending in
	 * DESINENZE the word has, definitions containing the stem left after removing that ending.
	 */
	public ArrayList<Word> getMatchesLevenshtein(final String query) {
		final String q = firstUpper(query.trim());
		final ArrayList<Word> list = new ArrayList<Word>(), listFinal = new ArrayList<Word>();
		final String[] queryWords = removeDuplicate(q.split("\\W"));
		Word w;
		for (String queryWord : queryWords) {
			if (queryWord.length() > 2) {
				if (!SCARTI.contains(queryWord)) {
					for (Iterator<Integer> itr = mDict.keySet().iterator(); itr.hasNext();) {
						w = mDict.get(itr.next());
						if (w.definition.contains(queryWord)) {
							// Written into the shared Word, so a later query word overwrites the
							// score from an earlier one.
							w.distance = levenshtein(queryWord, w.definition);
							list.add(w);
						}
					}
					for (String desinenza : DESINENZE) {
						if (queryWord.endsWith(desinenza)) {
							for (Iterator<Integer> itr = mDict.keySet().iterator(); itr.hasNext();) {
								w = mDict.get(itr.next());
								String queryWordTemp = queryWord.substring(0, queryWord.length() - desinenza.length());
								if (w.definition.contains(queryWordTemp)) {
									w.distance = levenshtein(queryWord, w.definition);
									// A raw distance of 4 becomes 4 + 2 = 6 and passes the cutoff,
									// while 5 becomes 7 and is not added.
									w.distance += (w.distance/2);
									if (w.distance <= MIN_DISTANCE_OUTPUT && 
											!list.contains(w))
										list.add(w);
								}
							}
						}
					}
				}
			}
		}
		// Counts how often each Word occurs in list; direct matches are added without a duplicate
		// check, so a Word matched for several query words occurs several times. Such a Word gets
		// distance minus its count, e.g. found for two words it becomes -2 and sorts first.
		// contains compares by identity because Word does not override equals, so listFinal holds
		// each Word once.
		int index = 0, count = 1, indexTemp = 0, id = 0, idTemp =  0;
		while(index < list.size()) {
			count = 0;
			id = list.get(index).id;
			indexTemp = 0;
			while(indexTemp < list.size()) {
				idTemp = list.get(indexTemp).id;
				if (idTemp == id) {
					count++;
				}
				indexTemp++; 
			}
			w = list.get(index);
			w.distance =  count > 1 ? 0 - count : w.distance;
			if (!listFinal.contains(w))
				listFinal.add(w);
			index++;
		}
		Collections.sort(listFinal, new Word.DistanceComparator());
		return listFinal;
	}
	
	/**
	 * Matches and sorts like getMatches and also appends to the caller's subs the query extended
	 * by the letter after its first occurrence in each match, e.g. "Gat" in "Gatto" adds "Gatt";
	 * subs gets no duplicates and is sorted in place.
	 */
	public ArrayList<Word> getMatchesWithSubs(final String query, final ArrayList<String> subs) {
		final String q = firstUpper(query.trim());
		final ArrayList<Word> list = new ArrayList<Word>();
		Word w;
		for (Iterator<Integer> itr = mDict.keySet().iterator(); itr.hasNext();) {
			w = mDict.get(itr.next());
			if (w.definition.contains(q)) {
				list.add(w);
				int pos = w.definition.indexOf(q)+q.length();
				if (pos < w.definition.length() && Character.isLetter(w.definition.charAt(pos))) {
					final String sub = q + w.definition.charAt(pos);
					if (!subs.contains(sub) && w.definition.contains(sub))
						subs.add(sub);
				}
			}
		}
		Collections.sort(subs);
		Collections.sort(list, new Word.DefinitionComparator(q));
		return list;
	}
	
	/**
	 * Compares against the decimal text of number, so 7 matches "7" but not "07"; results are
	 * sorted by full definition.
	 */
	public ArrayList<Word> getMatches(final int number) {
		final ArrayList<Word> list = new ArrayList<Word>();
		Word w;
		for (Iterator<Integer> itr = mDict.keySet().iterator(); itr.hasNext();) {
			w = mDict.get(itr.next());
			if (w.number.equals(number + "")) {
				list.add(w);
			}
		}
		Collections.sort(list, new Word.DefinitionComparator());
		return list;
	}
	
	private static final int getMinimum(final int a, final int b, final int c) {
        int mi;  
         
        mi = a; 
        if (b < mi) {  
            mi = b;  
        }
        if (c < mi) {  
            mi = c;  
        }
        return mi;  
 
    }
	
	/**
	 * Edit distance by dynamic programming: d[i][j] is the fewest insertions, deletions and
	 * substitutions turning the first i characters of source into the first j of comparator.
	 * Against a whole definition it is at least the length difference, e.g. "Gatto" against "Il
	 * Gatto" gives 3.
	 */
	private static final int levenshtein(final String source, final String comparator) {
        final int d[][]; // matrix  
        int i; // iterates through source  
        int j; // iterates through comparator  
        char s_i; // ith character of source  
        char t_j; // jth character of comparator  
        int cost; // cost  
        final int sLen = source.length();
		final int cLen = comparator.length();
        if (sLen == 0) 
        	return 0;
        if (cLen == 0)
        	return 0;
        if (source.equals(comparator)) 
        	return 0;
        // Row 0 and column 0 hold the cost of reaching an empty prefix, i.e. the prefix length.
        d = new int[sLen+1][cLen+1];
        for (i = 0; i <= sLen; i++) 
            d[i][0] = i;  
        for (j = 0; j <= cLen; j++) 
            d[0][j] = j; 
        for (i = 1; i <= sLen; i++) {  
            s_i = source.charAt(i - 1); 
            for (j = 1; j <= cLen; j++) {  
                t_j = comparator.charAt(j - 1); 
                if (s_i == t_j) 
                    cost = 0;  
                else  
                    cost = 1; 
                // From above is a deletion, from the left an insertion, and the diagonal a
                // substitution that costs nothing when the characters are equal.
                d[i][j] = getMinimum(d[i-1][j]+1, d[i][j-1]+1, d[i-1][j-1] + cost);  
            }
        }
        return d[sLen][cLen];
    }  
	
	static {
		// Runs once at class load. The repeated entries in the discard list do no harm, since it
		// is only used with contains.
		final ArrayList<String> desinenze = new ArrayList<String>();
		desinenze.add("a");
		desinenze.add("e");
		desinenze.add("i");
		desinenze.add("o");
		desinenze.add("are");
		desinenze.add("ere");
		desinenze.add("ire");
		desinenze.add("ato");
		desinenze.add("ati");
		desinenze.add("ate");
		desinenze.add("ata");
		desinenze.add("ando");
		desinenze.add("endo");
		desinenze.add("indo");
		desinenze.add("isco");
		desinenze.add("isci");
		desinenze.add("isce");
		desinenze.add("iamo");
		desinenze.add("ite");
		desinenze.add("iscono");
		desinenze.add("esco");
		desinenze.add("esci");
		desinenze.add("esce");
		desinenze.add("eamo");
		desinenze.add("ete");
		desinenze.add("escono");
		desinenze.add("irsi");
		desinenze.add("arsi");
		desinenze.add("ersi");
		desinenze.add("irla");
		desinenze.add("arla");
		desinenze.add("erla");
		desinenze.add("atore");
		desinenze.add("atori");
		desinenze.add("atrice");
		desinenze.add("atrici");
		desinenze.add("mente");
		desinenze.add("armi");
		desinenze.add("arti");
		desinenze.add("arle");
		desinenze.add("arvi");
		desinenze.add("arci");
		desinenze.add("arli");
		desinenze.add("ermi");
		desinenze.add("erti");
		desinenze.add("erle");
		desinenze.add("ervi");
		desinenze.add("erci");
		desinenze.add("erli");
		desinenze.add("ormi");
		desinenze.add("orti");
		desinenze.add("orle");
		desinenze.add("orvi");
		desinenze.add("orci");
		desinenze.add("orli");
		desinenze.add("ante");
		desinenze.add("anti");
		desinenze.add("ente");
		desinenze.add("enti");
		desinenze.add("osa");
		desinenze.add("ose");
		desinenze.add("osi");
		desinenze.add("avo");
		desinenze.add("avi");
		desinenze.add("ava");
		desinenze.add("avamo");
		desinenze.add("avate");
		desinenze.add("avano");
		DESINENZE = Collections.unmodifiableList(desinenze);
		final ArrayList<String> scarti = new ArrayList<String>();
		scarti.add("A");
		scarti.add("Agli");
		scarti.add("Ai");
		scarti.add("Al");
		scarti.add("All");
		scarti.add("Alla");
		scarti.add("Alle");
		scarti.add("Allo");
		scarti.add("Cogli");
		scarti.add("Coi");
		scarti.add("Col");
		scarti.add("Coll");
		scarti.add("Con");
		scarti.add("Con");
		scarti.add("Da");
		scarti.add("Dagli");
		scarti.add("Dai");
		scarti.add("Dal");
		scarti.add("Dall");
		scarti.add("Dalla");
		scarti.add("Dalle");
		scarti.add("Dallo");
		scarti.add("Degli");
		scarti.add("Dei");
		scarti.add("Del");
		scarti.add("Dell");
		scarti.add("Della");
		scarti.add("Delle");
		scarti.add("Dello");
		scarti.add("Di");
		scarti.add("Fra");
		scarti.add("Gli");
		scarti.add("I");
		scarti.add("Il");
		scarti.add("In");
		scarti.add("L");
		scarti.add("La");
		scarti.add("Le");
		scarti.add("Lo");
		scarti.add("Negli");
		scarti.add("Nei");
		scarti.add("Nel");
		scarti.add("Nell");
		scarti.add("Nella");
		scarti.add("Nelle");
		scarti.add("Nello");
		scarti.add("Per");
		scarti.add("Su");
		scarti.add("Su");
		scarti.add("Sugli");
		scarti.add("Sui");
		scarti.add("Sul");
		scarti.add("Sull");
		scarti.add("Sulla");
		scarti.add("Sulle");
		scarti.add("Sullo");
		scarti.add("Tra");
		scarti.add("Che");
		scarti.add("Il");
		scarti.add("Lo");
		scarti.add("La");
		scarti.add("I");
		scarti.add("Gli");
		scarti.add("Le");
		scarti.add("Un");
		scarti.add("Una");
		scarti.add("Poi");
		scarti.add("Piu");
		scarti.add("Cosi");
		scarti.add("Cola");
		scarti.add("Non");
		scarti.add("Mai");
		scarti.add("Viene");
		scarti.add("Mio");
		scarti.add("Tuo");
		scarti.add("Suo");
		scarti.add("Nostro");
		scarti.add("Vostro");
		scarti.add("Loro");
		scarti.add("Mia");
		scarti.add("Tua");
		scarti.add("Sua");
		scarti.add("Nostra");
		scarti.add("Vostra");
		scarti.add("Miei");
		scarti.add("Tuou");
		scarti.add("Suoi");
		scarti.add("Nostri");
		scarti.add("Vostri");	
		SCARTI = Collections.unmodifiableList(scarti);
		sInstance = new SmorfiaDictionary();
	}
}
