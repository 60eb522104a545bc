package csv.writer;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

public class CsvWriterTest {

    @Test
    public void writeLineQuotesEscapesAndLeavesNullEmpty() throws IOException {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out, ';');

        writer.writeLine(new String[] {"km", null, "say \"hi\""});
        writer.writeLine(null);
        writer.close();

        assertEquals("\"km\";;\"say \"\"hi\"\"\"\n", out.toString());
    }
}
