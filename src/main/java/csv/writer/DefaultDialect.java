package csv.writer;

/********************************************************************
* Default dialect.
********************************************************************/
public class DefaultDialect implements Dialect {}
