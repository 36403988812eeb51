/*
 * Holds the left and right field names shared by the join conditions and gives them value
 * semantics: two conditions are equal only when they are the same concrete class over the same two
 * field names. toString passes both names to describe.
 */
package io.siren.federate.core.index.query.condition;

import java.util.Objects;

public abstract class FieldPair implements FieldPairSpec {
  protected final String leftField;
  protected final String rightField;

  public FieldPair(String leftField, String rightField) {
    this.leftField = leftField;
    this.rightField = rightField;
  }

  @Override
  public String leftField() {
    return leftField;
  }

  @Override
  public String rightField() {
    return rightField;
  }

  @Override
  public String toString() {
    return describe(leftField, rightField);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    FieldPair that = (FieldPair) obj;
    return Objects.equals(leftField, that.leftField) && Objects.equals(rightField, that.rightField);
  }

  @Override
  public int hashCode() {
    // Seeding the hash with the class name matches the class check in equals, so a greater-than
    // and a less-than condition on the same fields stay apart in hash tables.
    int hashcode = getClass().getName().hashCode();
    hashcode = 31 * hashcode + Objects.hash(leftField, rightField);
    return hashcode;
  }
}
