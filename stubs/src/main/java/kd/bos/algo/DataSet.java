// Stand-in for the host platform's data set: a cursor over query rows that can also be iterated.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {

    boolean hasNext();

    Row next();

    void close();

    DataSet executeSql(String sql);
}
