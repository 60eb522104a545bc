package csv.writer;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class CsvWriter implements Closeable {

    private Dialect dialect = new DefaultDialect();
    private Writer writer;
    private PrintWriter printer;
    private char separator;
    private char quoteChar;
    private char escapeChar;
    private String newline;

    public CsvWriter(Writer writer, char separator) {
        this(writer, separator, '"');
    }

    public CsvWriter(Writer writer, char separator, char quoteChar) {
        this(writer, separator, quoteChar, '"');
    }

    public CsvWriter(Writer writer, char separator, char quoteChar, char escapeChar) {
        this(writer, separator, quoteChar, escapeChar, "\n");
    }

    public CsvWriter(Writer writer, char separator, char quoteChar, char escapeChar, String newline) {
        this.writer = writer;
        this.printer = new PrintWriter(writer);
        this.separator = separator;
        this.quoteChar = quoteChar;
        this.escapeChar = escapeChar;
        this.newline = newline;
    }

    private boolean needsQuoting(String field) {
        return (field.indexOf(quoteChar) != -1 || field.indexOf(escapeChar) != -1);
    }

    /**
     * Flush the lines written so far
     * @throws IOException if the underlying writer failed on any write or flush
     */
    public void flush() throws IOException {
        printer.flush();
        if (printer.checkError()) {
            throw new IOException("CSV lines could not be written");
        }
    }

    /**
     * Escape characters in this field
     * @param field Field to escape
     * @return Field with escaped characters
     */
    protected StringBuilder escape(String field) {
        StringBuilder sb = new StringBuilder(128);

        for (int i = 0; i < field.length(); i++) {
            char currentChar = field.charAt(i);

            if (escapeChar != '\u0000' && currentChar == quoteChar) {
                sb.append(escapeChar).append(currentChar);
                //Found a quotation char inside a field and we are mangling those
            } else if (escapeChar != '\u0000' && currentChar == escapeChar) {
                sb.append(escapeChar).append(currentChar);
            } else {
                sb.append(currentChar);
            }
        }

        return sb;
    }

    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            printer.close();
            writer.close();
        }
    }

    public void writeLine(String[] fields) {
        if (fields == null) {
            return;  //Why line with no fields was provided?
        }

        StringBuilder sb = new StringBuilder(128);

        // Write out each field
        for(int i = 0; i < fields.length; i++) {
            if (i != 0) {
                sb.append(separator);
            }

            String field = fields[i];
            CharSequence value = field;

            // If field is null we render it as empty
            if (value == null) {
                continue;
            }

            if (quoteChar != '\u0000') {
                sb.append(quoteChar);
            }

            //Escaping time for field characters
            if (needsQuoting(field)) {
                value = escape(field);
            }
            
            sb.append(value);
            
            if (quoteChar != '\u0000') {
                sb.append(quoteChar);
            }
        }

        sb.append(newline);
        printer.write(sb.toString());
    }


}
