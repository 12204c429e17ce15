/*
 * Checks the dictionary the app loads under Robolectric: entry count and order, the firstUpper
 * normaliser, text and number lookups, the dream search with its ranking and distance bands, and
 * the search that widens a prefix list. Results are compared as ordered definition lists.
 */
package it.alex.smorfiafree;

import static org.junit.Assert.*;

import it.alex.smorfiafree.SmorfiaDictionary.Word;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmorfiaDictionaryTest {
	private SmorfiaDictionary dictionary;

	@Before
	public void setUp() throws Exception {
		// Taken from the running app, so the tests check the entries the app itself loaded.
		dictionary = Screens.app().getSmorfiaDictionary();
	}

	/**
	 * Keeps result order, so list equality also checks ranking.
	 */
	static List<String> definitions(List<Word> words) {
		List<String> list = new ArrayList<String>();
		for (Word w : words)
			list.add(w.definition);
		return list;
	}

	@Test
	public void loadsEveryLineOfTheShippedDictionaryInOrder() {
		// Indices run 0 to 269; 270, one past the end, must give null rather than throw.
		assertEquals(270, dictionary.getCount());
		assertEquals("L'Italia", dictionary.getMatch(0).definition);
		assertEquals("1", dictionary.getMatch(0).number);
		assertEquals("90", dictionary.getMatch(269).number);
		assertNull(dictionary.getMatch(270));
	}

	@Test
	public void firstUpperDropsAccentsAndCapitalisesAfterSpaceApostropheAndParenthesis() {
		// è becomes E, ACQUA becomes Acqua, and the letters after the apostrophe and the
		// parenthesis are capitalised.
		assertEquals("L'Acqua E Calda (Molto)", SmorfiaDictionary.firstUpper("l'ACQUA è calda (molto)"));
	}

	@Test
	public void textSearchPutsTheTextFromTheQueryOnwardFirst() {
		// Padding and case in the query are ignored; Sposa, starting at the match, comes before La
		// Sposa, where it appears later.
		assertEquals(Arrays.asList("Sposa", "La Sposa"), definitions(dictionary.getMatches(" sposa ")));
		assertEquals(Arrays.asList("Gatto", "Gatto Nero"), definitions(dictionary.getMatches("GATTO")));
	}

	@Test
	public void numberSearchMatchesThePlainDecimalOnly() {
		List<Word> words = dictionary.getMatches(3);
		assertEquals(Arrays.asList("Gatto", "Gatto Nero", "La Gatta"), definitions(words));
		// No entry has number 0, giving an empty list rather than null.
		assertTrue(dictionary.getMatches(0).isEmpty());
	}

	@Test
	public void dreamSearchSkipsShortAndStopWordsAndRanksRepeatedHitsFirst() {
		List<Word> words = dictionary.getMatchesLevenshtein("ho sognato un gatto nero sulla casa");
		// Both gatto and nero hit Gatto Nero, so it ranks ahead of single hits, at distance -2 in
		// the HIGH band.
		assertEquals(Arrays.asList("Gatto Nero", "Gatto", "Casa", "La Gatta", "Castagne", "Il Padrone Di Casa"), definitions(words));
		assertEquals(-2, words.get(0).distance);
		assertEquals(Word.DistanceLevel.HIGH, words.get(0).distanceLevel());
		assertEquals(Word.DistanceLevel.LOW, words.get(5).distanceLevel());
		// Both words are dropped as short or stop words here, yet a plain text search for del
		// still matches.
		assertTrue(dictionary.getMatchesLevenshtein("il del").isEmpty());
		assertFalse(dictionary.getMatches("del").isEmpty());
	}

	@Test
	public void dreamSearchKeepsStemMatchesWithinTheLimitAtHalfPenalty() {
		List<Word> words = dictionary.getMatchesLevenshtein("fagiolo");
		assertEquals(Arrays.asList("Fagioli", "I Fagioli"), definitions(words));
		assertEquals(4, words.get(1).distance);
		assertEquals(Word.DistanceLevel.MEDIUM, words.get(1).distanceLevel());
		// "Gatto Nero" is a stem match too, but 6 + 3 is past MIN_DISTANCE_OUTPUT.
		assertEquals(Arrays.asList("Gatto", "La Gatta"), definitions(dictionary.getMatchesLevenshtein("gatti")));
	}

	@Test
	public void distanceLevelHasThreeBands() {
		Word w = new Word(0, "Gatto", "3");
		// Boundary values of each band: 0 HIGH, 1 and 6 MEDIUM, 7 LOW.
		int[] distances = { 0, 1, 6, 7 };
		Word.DistanceLevel[] levels = { Word.DistanceLevel.HIGH, Word.DistanceLevel.MEDIUM, Word.DistanceLevel.MEDIUM, Word.DistanceLevel.LOW };
		for (int i = 0; i < distances.length; i++) {
			w.distance = distances[i];
			assertEquals(levels[i], w.distanceLevel());
		}
	}

	@Test
	public void searchWithSubsAddsTheOneLetterExtensionsSorted() {
		// A mutable copy, since getMatchesWithSubs adds to the list and Arrays.asList is
		// fixed-size.
		ArrayList<String> subs = new ArrayList<String>(Arrays.asList("Zu", "Pan"));
		List<Word> words = dictionary.getMatchesWithSubs("pa", subs);
		// The one-letter extensions of pa are added, Pan is not duplicated, and the whole list
		// ends sorted.
		assertEquals(Arrays.asList("Pac", "Pad", "Pal", "Pan", "Pap", "Par", "Pau", "Paz", "Zu"), subs);
		assertEquals(19, words.size());
		assertEquals("Pacco", words.get(0).definition);
	}
}
