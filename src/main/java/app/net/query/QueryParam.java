/*
 * Holds one decoded name/value pair; the single-argument constructor leaves value null.
 */
package app.net.query;

public class QueryParam {

  public final String name;
  public final String value;

  public QueryParam(String name) {
    this.name = name;
    this.value = null;
  }

  public QueryParam(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
