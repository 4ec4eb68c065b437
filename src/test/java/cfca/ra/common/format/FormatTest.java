/*
 * Checks the XML, fixed-length and delimited layouts by writing sample objects with Format.format
 * and reading the expected text back with unformat. Each round trip must give the same text and an
 * equal object. It also covers FormatUtil's padding, stripping and field lookup directly, plus
 * skipped fields, counted lists, omitted suffixes, nested and referenced layouts, whitespace in
 * XML, and an unknown layout name.
 */
package cfca.ra.common.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cfca.ra.common.vo.response.QueryResponseListVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The XML, fixed-length and delimited layouts of src/test/resources/ratk_format.xml, found through
 * Format.getFormat as the client finds its own.
 */
public class FormatTest {

    /**
     * Equality goes through toString, so unformatted objects compare field by field and lists
     * compare through List.toString. Sample's own toString leaves out the code and amount it
     * inherits, so those two are not compared for a Sample.
     */
    public static class Entry {
        private String code;
        private Integer amount;

        @Override
        public boolean equals(Object o) {
            return o != null && toString().equals(o.toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "Entry[" + code + "," + amount + "]";
        }
    }

    public static class Sample extends Entry {
        private String name;
        private Integer count;
        private Entry inner;
        private List<Entry> entries;

        @Override
        public String toString() {
            return "Sample[" + name + "," + count + "," + inner + "," + entries + "]";
        }
    }

    private static Entry entry(String code, Integer amount) {
        Entry entry = new Entry();
        entry.code = code;
        entry.amount = amount;
        return entry;
    }

    /** A sample with an empty name, a count of 0, a nested item and a list of two entries. */
    private static Sample sample() {
        Sample sample = new Sample();
        sample.name = "";
        sample.count = 0;
        sample.inner = entry("", 0);
        // A mutable ArrayList is used, so the sample list can be compared with, and stand in for,
        // the list built by unformat.
        sample.entries = new ArrayList<Entry>(Arrays.asList(entry("a", 1), entry("bc", 23)));
        return sample;
    }

    /**
     * Format must reproduce the text exactly. Unformat of that text must give an equal object,
     * which requires the layout to name a class.
     */
    private static void assertRoundTrip(String name, Object obj, String text) throws FormatException {
        Format format = Format.getFormat(name);
        assertEquals(text, format.format(obj));
        assertEquals(obj, format.unformat(text));
    }

    private static void assertFormatFails(String name, Object obj) {
        try {
            Format.getFormat(name).format(obj);
            fail("formatted " + obj);
        } catch (FormatException expected) {
        }
    }

    @Test
    public void xmlLayoutRoundTrip() throws FormatException {
        // The nested Inner amount 0 is written as 000, while the list amounts stay unpadded as 1
        // and 23. An empty name still produces an empty element.
        assertRoundTrip("xmlSample", sample(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Sample>\n"
                + "<Name></Name>\n<Count>0</Count>\n<Inner>\n<Code></Code>\n<Amount>000</Amount>\n</Inner>\n"
                + "<Entries>\n<Entry>\n<Code>a</Code>\n<Amount>1</Amount>\n</Entry>\n"
                + "<Entry>\n<Code>bc</Code>\n<Amount>23</Amount>\n</Entry>\n</Entries>\n</Sample>");
    }

    @Test
    public void fixedLengthLayoutRoundTrip() throws FormatException {
        // Each list entry shows up as a two-character code and a three-digit amount, such as "a
        // 001" and "bc023".
        assertRoundTrip("fixSample", sample(), "    0000  000a 001bc023");
    }

    @Test
    public void delimitedLayoutRoundTrip() throws FormatException {
        // The empty name leaves nothing before the first bar, and the nested item with an empty
        // code appears as {,0,}.
        assertRoundTrip("varSample", sample(), "|0|{,0,}[(a,1,)(bc,23,)]");
    }

    @Test
    public void paddingAndTooLongValues() throws FormatException {
        assertEquals("007", FormatUtil.getValue(7, 3, '0', (char) 0, false));
        assertEquals("ab  ", FormatUtil.getValue("ab", 4, (char) 0, ' ', false));
        assertEquals("   ", FormatUtil.getValue(null, 3, (char) 0, ' ', false));
        assertNull(FormatUtil.getValue(null, 3, (char) 0, ' ', true));
        // Three zeros read as Integer 0, because one character is kept for non-text types. Read as
        // text, they strip down to the empty string.
        assertEquals(0, FormatUtil.getObject("java.lang.Integer", "000", '0', (char) 0));
        assertEquals("", FormatUtil.getObject(null, "000", '0', (char) 0));
        // Blanks stripped to nothing give null for a non-text type.
        assertNull(FormatUtil.getObject("java.lang.Integer", "   ", (char) 0, ' '));
        try {
            FormatUtil.getValue("abcde", 4, (char) 0, ' ', false);
            fail("too long value padded");
        } catch (FormatException expected) {
        }
        Sample sample = sample();
        sample.name = "abcde";
        // Five characters are too long for the name field of the fixed layout, and 1000 is too
        // long for the nested amount in the XML layout. Both must fail with FormatException.
        assertFormatFails("fixSample", sample);
        sample.name = "";
        sample.inner.amount = 1000;
        assertFormatFails("xmlSample", sample);
    }

    @Test
    public void missingFieldWithAndWithoutSkip() throws Exception {
        Format skip = Format.getFormat("xmlSkip");
        // A layout with the skip flag leaves the missing field out when formatting and ignores the
        // unknown Missing element when reading. The same layout without skip must fail.
        assertEquals("<Code>a</Code>", skip.format(entry("a", null)));
        assertEquals(entry("a", null), skip.unformat("<Code>a</Code><Missing>x</Missing>"));
        assertFormatFails("xmlNoSkip", entry("a", null));
        assertNull(FormatUtil.getField(Entry.class, "missing", true));
        // code is declared only in Entry, so this passes only because lookup also searches
        // superclasses.
        assertNotNull(FormatUtil.getField(Sample.class, "code", false));
        assertNotNull(FormatUtil.getField(QueryResponseListVO.class, "resultCode", false));
        try {
            FormatUtil.getField(Entry.class, "missing", false);
            fail("missing field found");
        } catch (FormatException expected) {
        }
    }

    @Test
    public void fixListReadsCountEntriesBeforeTheNextField() throws FormatException {
        Sample sample = new Sample();
        sample.count = 2;
        sample.name = "end";
        sample.entries = Arrays.asList(entry("a", 1), entry("bc", 23));
        // The leading 2 is the entry count, so exactly two code and amount pairs are read before
        // the name field, which reads as "end ".
        assertRoundTrip("fixCounted", sample, "2a 001bc023end ");
    }

    @Test
    public void varFormatOmitLastDropsTheLastSuffix() throws FormatException {
        Sample sample = new Sample();
        sample.name = "a";
        sample.count = 7;
        // The final separator is left off when writing, but reading accepts it either way: "a|7"
        // and "a|7|" give the same object.
        assertRoundTrip("varOmit", sample, "a|7");
        assertEquals(sample, Format.getFormat("varOmit").unformat("a|7|"));
        Sample empty = new Sample();
        empty.name = "a";
        empty.entries = new ArrayList<Entry>();
        // An empty list writes nothing, so only the name and its separator are left.
        assertRoundTrip("varOmitList", empty, "a|");
    }

    @Test
    public void itemsAndListsWithoutTagNameOrDataName() throws FormatException {
        Sample sample = new Sample();
        sample.name = "a";
        // Only the name element is written, as the only output checked for the untagged layout.
        assertEquals("<Name>a</Name>", Format.getFormat("xmlUntagged").format(sample));
        // The item without a data name reads and writes Entry's own fields, giving "ab005".
        assertRoundTrip("fixUnnamedItem", entry("ab", 5), "ab005");
    }

    @Test
    public void listChildrenParseOnFromWhereThePreviousChildStopped() throws FormatException {
        Sample sample = new Sample();
        sample.entries = Arrays.asList(entry("a", null), entry(null, 1), entry("b", null), entry(null, 2));
        // The A and B children alternate. Each one parses from where the previous one stopped, so
        // the four entries come back in message order.
        assertEquals(sample, Format.getFormat("xmlTwoChildren").unformat("<Entries><A><Code>a</Code></A>"
                + "<B><Amount>1</Amount></B><A><Code>b</Code></A><B><Amount>2</Amount></B></Entries>"));
        assertEquals(sample, Format.getFormat("varTwoChildren").unformat("[(a,){1,}(b,){2,}]"));
    }

    @Test
    public void xmlWrapAndWhitespaceBetweenTags() throws FormatException {
        Sample sample = sample();
        sample.name = "a b";
        String text = Format.getFormat("xmlSample").format(sample).replace("\n", "\r\n    ");
        // Line breaks, indentation and surrounding whitespace between tags are ignored, while the
        // space inside "a b" is kept.
        assertEquals(sample, Format.getFormat("xmlSample").unformat("  \r\n" + text + "\r\n"));
    }

    @Test
    public void refElementsUseTheNamedFormat() throws FormatException {
        // Each Ref element writes and reads through another named layout, in each of the three
        // layout styles.
        assertRoundTrip("xmlRef", entry("ab", 5), "<Entry><Code>ab</Code><Amount>5</Amount></Entry>");
        assertRoundTrip("fixRef", entry("ab", 5), "ab005");
        assertRoundTrip("varRef", entry("ab", 5), "ab,5;");
    }

    @Test
    public void unknownFormatName() {
        try {
            // An unknown name fails even after all layouts have loaded successfully.
            Format.getFormat("noSuchFormat");
            fail("unknown format found");
        } catch (FormatException expected) {
        }
    }
}
