/*
 * Checks the CSV writer's output format against a StringWriter, and its error reporting against a
 * Writer whose every write fails.
 */
package csv.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.junit.Test;

public class CsvWriterTest {

    @Test
    public void writeLineQuotesEscapesAndLeavesNullEmpty() throws IOException {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out, ';');

        writer.writeLine(new String[] {"km", null, "say \"hi\""});
        writer.writeLine(null);
        writer.close();

        // Non-null fields are quoted with inner quotes doubled, null gives an empty unquoted
        // field, lines end in a newline, and a null line writes nothing.
        assertEquals("\"km\";;\"say \"\"hi\"\"\"\n", out.toString());
    }

    @Test
    public void failedWriteIsReportedByFlushAndClose() {
        Writer full = new Writer() {
            @Override
            public void write(char[] buffer, int offset, int length) throws IOException {
                throw new IOException("disk full");
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        CsvWriter writer = new CsvWriter(full, ';');

        writer.writeLine(new String[] {"km"});

        // writeLine itself does not throw for the failed write; flush and close each report it
        // afterwards.
        assertThrows(IOException.class, writer::flush);
        assertThrows(IOException.class, writer::close);
    }
}
