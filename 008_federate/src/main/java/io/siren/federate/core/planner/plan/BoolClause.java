package io.siren.federate.core.planner.plan;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A clause of a compound query node: its occur, whether it is negated, and its single child.
 * Equality covers the class, occur, negation, whether it was lifted, and the child.
 */
public class BoolClause implements TreeNode {

  public enum Occur {
    MUST(OperatorGroup.CONJUNCTION),
    FILTER(OperatorGroup.CONJUNCTION),
    SHOULD(OperatorGroup.DISJUNCTION),
    OPTIONAL(OperatorGroup.DISJUNCTION);

    public enum OperatorGroup {
      CONJUNCTION,
      DISJUNCTION
    }

    private final OperatorGroup operatorGroup;

    Occur(OperatorGroup operatorGroup) {
      this.operatorGroup = operatorGroup;
    }

    public OperatorGroup getOperatorGroup() {
      return operatorGroup;
    }
  }

  private final Occur occur;
  private boolean negated;
  private TreeNode child;
  private boolean flattened;
  private boolean lifted;

  public BoolClause(Occur occur, boolean negated) {
    this.occur = Objects.requireNonNull(occur);
    this.negated = negated;
  }

  public Occur getOccur() {
    return occur;
  }

  public boolean isNegated() {
    return negated;
  }

  public boolean isNegative() {
    return negated;
  }

  public void toggleNegation() {
    negated = !negated;
  }

  /**
   * False once the clause was lifted out of a nested bool query into the enclosing one.
   */
  public boolean isExplicit() {
    return !lifted;
  }

  /**
   * A negated clause cannot take the clauses of its bool child, and a clause is flattened once.
   */
  public boolean isFlattenable() {
    return !negated && !flattened;
  }

  public void markFlattened() {
    flattened = true;
  }

  public void markLifted() {
    lifted = true;
  }

  public TreeNode getChild() {
    return child;
  }

  public void setChild(TreeNode child) {
    this.child = child;
  }

  public TreeNode getQuery() {
    return child;
  }

  public void setQuery(TreeNode query) {
    this.child = query;
  }

  /**
   * A copy of this clause, with its occur, negation and flags, holding the given child.
   */
  public BoolClause copyWithChild(TreeNode child) {
    BoolClause copy = new BoolClause(occur, negated);
    copy.flattened = flattened;
    copy.lifted = lifted;
    copy.child = child;
    return copy;
  }

  public BoolClause withChild(TreeNode child) {
    return copyWithChild(child);
  }

  public BoolClause withQuery(TreeNode query) {
    return copyWithChild(query);
  }

  @Override
  public List<TreeNode> getChildren() {
    return Collections.singletonList(child);
  }

  /**
   * enterUnary, then the child, then exitUnary. When the child changes, the node returned by
   * enterUnary is changed in place if it is already a new node, and copied otherwise.
   */
  @Override
  public BoolClause accept(TreeVisitor visitor) {
    BoolClause newNode = visitor.enterUnary(this);
    final TreeNode newChildNode = newNode.getChild().accept(visitor);
    if (newChildNode != newNode.getChild()) {
      if (newNode != this) {
        newNode.setChild(newChildNode);
      } else {
        newNode = newNode.copyWithChild(newChildNode);
      }
    }
    return visitor.exitUnary(newNode);
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof BoolClause other) && getClass() == other.getClass()
        && occur == other.occur && negated == other.negated && lifted == other.lifted
        && Objects.equals(child, other.child);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), occur, negated, child);
  }

  @Override
  public String toString() {
    return (negated ? "NOT " : "") + occur + " " + child;
  }
}
