/*
 * Checks how NewsItem derives its kind from the type and MIME strings, and its mark from the sign
 * of its id, on items built directly without the server.
 */
package newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import PrileVex.NewsItem;

/** How a news item tells its kind: image attachment, other attachment, thumbnail, mark. */
public class NewsRulesTest {
    /**
     * Builds an item with a size of 2048 and a fixed title, url, author and teaser. The thumbnail
     * type is "png" only when thumbMime is non-empty, and null otherwise.
     */
    private static NewsItem item(long id, String type, String mime, String thumbMime) {
        return new NewsItem(null, id, type, mime, 2048, "title", "url", "author", 0, "teaser",
            thumbMime.length() > 0 ? "png" : null, thumbMime, 0, 3);
    }

    @Test
    public void anImageNeedsAnImageMimeTypeOfMoreThanSixCharacters() {
        assertTrue(item(-5, "png", "image/png", "").isImage());
        assertTrue(item(-5, "png", "image/png", "").hasAttachment());
        assertFalse(item(-5, "zip", "application/zip", "").isImage());
        assertTrue(item(-5, "zip", "application/zip", "").hasAttachment());
        // "image/" is exactly six characters, so it counts as neither image nor attachment.
        assertFalse(item(-5, "", "image/", "").hasAttachment());
        // A null type is not an image even when the MIME type is "image/png".
        assertFalse(item(-5, null, "image/png", "").isImage());
        assertTrue(item(-5, "", "", "image/png").hasImageThumb());
        assertFalse(item(-5, "", "", "text/plain").hasImageThumb());
    }

    @Test
    public void aPositiveIdMarksTheItemAndTheIdIsAlwaysPositive() {
        // The sign of the id carries the mark: 5 is marked and -5 is not. getId gives 5 for both.
        assertTrue(item(5, "", "", "").isFlagged());
        assertFalse(item(-5, "", "", "").isFlagged());
        assertEquals(5, item(-5, "", "", "").getId());
        assertEquals(5, item(5, "", "", "").getId());
    }
}
