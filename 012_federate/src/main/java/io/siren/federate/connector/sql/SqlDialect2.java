/*
 * Renders the builder's collected parts into one SELECT string. buildSelect first turns the
 * returns, the FROM entity with its joins, the WHERE condition and the sorts into strings held by
 * PreparedClauses. statementBody then joins those strings, and limitStatement or offsetStatement
 * wrap the result. Subclasses change quoting and the limit wrapping by overriding these protected
 * methods. Every identifier passes through quoteIdentifier, and conditions and returns are
 * dispatched by instanceof on their subtypes.
 */
package io.siren.federate.connector.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

abstract class SqlDialect2 extends SqlQueryBuilder {

  /**
   * One character both opens and closes identifiers, and is doubled to escape itself inside them.
   */
  private final char quoteCharacter;

  protected SqlDialect2(char quoteCharacter) {
    this.quoteCharacter = quoteCharacter;
  }

  /**
   * Wraps the identifier in the quote character after doubling any quote already in it. With a
   * double quote, the name a"b becomes "a""b".
   */
  protected String quoteIdentifier(String identifier) {
    final String quote = String.valueOf(quoteCharacter);
    return quote + identifier.replace(quote, quote + quote) + quote;
  }

  /**
   * Builds the qualifier placed before a column: the quoted alias if it is non-empty, otherwise
   * the quoted name. A null entity gives an empty prefix. For entity orders aliased o, this yields
   * "o". rather than "orders"., which is the name entityWithAlias declares in FROM.
   */
  protected String entityPrefix(EntityReference entity) {
    if (entity == null) {
      return "";
    }

    if (!StringUtils.isEmpty(entity.alias())) {
      return quoteIdentifier(entity.alias()) + '.';
    }

    if (!StringUtils.isEmpty(entity.name())) {
      return quoteIdentifier(entity.name()) + ".";
    }

    return "";
  }

  protected String qualifiedColumn(ColumnReference column) {
    return entityPrefix(column.entity()) + quoteIdentifier(column.columnName());
  }

  /**
   * Used where a return is referred to rather than declared, as in ORDER BY. A non-blank
   * alias is used alone; a column without one is qualified. Any other return without an alias
   * cannot be named and throws.
   */
  protected String returnName(SelectableReturn virtualReturn) {

    if (!StringUtils.isBlank(virtualReturn.alias())) {
      return quoteIdentifier(virtualReturn.alias());
    }

    if (virtualReturn instanceof ColumnReference) {
      return qualifiedColumn((ColumnReference) virtualReturn);
    }

    throw new IllegalArgumentException("Invalid query subject: " + virtualReturn);
  }

  /**
   * Select-list form of a column: the qualified name, then AS and the quoted alias when the alias
   * is non-blank, e.g. "o"."id" AS "order_id".
   */
  protected String columnWithAlias(ColumnReference column) {

    final String qualified = qualifiedColumn(column);
    final String alias = column.alias();

    return StringUtils.isBlank(alias) ? qualified : (qualified + " AS " + quoteIdentifier(alias));
  }

  protected String functionExpression(FunctionReturn function) {
    throw new NotImplementedException("To do...");
  }

  /**
   * Chooses how a return appears in the select list by its subtype. A return that is neither a
   * column nor a function throws IllegalArgumentException.
   */
  protected String returnExpression(SelectableReturn virtualReturn) {

    if (virtualReturn instanceof ColumnReference) {
      return columnWithAlias((ColumnReference) virtualReturn);
    }

    if (virtualReturn instanceof FunctionReturn) {
      return functionExpression((FunctionReturn) virtualReturn);
    }

    throw new IllegalArgumentException("Unknown return type: " + virtualReturn.getClass());
  }

  private String joinStrings(Collection<String> values, String delimiter) {

    try (final Stream<String> stringStream = values.stream()) {
      return stringStream.collect(Collectors.joining(delimiter));
    }
  }

  /**
   * An empty collection selects every column with *. Otherwise each return is rendered in
   * collection order and joined with commas and no spaces. When called from build, that order is
   * the insertion order of the builder's LinkedHashMap.
   */
  protected String selectClause(Collection<SelectableReturn> virtualReturns) {

    if (virtualReturns.isEmpty()) {
      return "*";
    }

    final List<String> selectList = new ArrayList<>();
    virtualReturns.forEach(virtualReturn -> selectList.add(returnExpression(virtualReturn)));

    return joinStrings(selectList, ",");
  }

  /**
   * Declaration form used in FROM and JOIN: the quoted name, plus AS and the quoted alias when the
   * alias is non-blank.
   */
  protected String entityWithAlias(EntityReference entity) {

    final String entityName = quoteIdentifier(entity.name());

    if (StringUtils.isBlank(entity.alias())) {
      return entityName;
    }

    return entityName + " AS " + quoteIdentifier(entity.alias());
  }

  /**
   * Turns an IN value into SQL text. Strings are single-quoted, and numbers use toString, so 42
   * stays 42. Any other type throws NotImplementedException, and a null value fails with
   * NullPointerException at getClass.
   */
  protected String literal(Object value) {

    if (value instanceof String) {
      // single quotes inside the value are doubled so that it stays one literal
      return '\'' + value.toString().replace("'", "''") + '\'';
    }

    if (value instanceof Number) {
      return value.toString();
    }

    throw new NotImplementedException("Value type not supported: " + value.getClass());
  }

  /**
   * Renders column IN (v1,v2). A column reference is always written qualified, even when it has an
   * alias; other returns go through returnName. Values 1 and 'a' give "t"."c" IN (1,'a').
   */
  protected String inCondition(Query.InCondition query) {

    final StringBuilder sb = new StringBuilder(query.column() instanceof ColumnReference
      ? qualifiedColumn((ColumnReference) query.column()) : returnName(query.column()));

    sb.append(" IN (");

    final List<String> values = new ArrayList<>();

    for (Object value : query.values()) {
      values.add(literal(value));
    }

    sb.append(joinStrings(values, ","));
    sb.append(")");

    return sb.toString();
  }

  protected String rawCondition(Query.RawQuery rawQuery) {
    return rawQuery.sql();
  }

  /**
   * Dispatches by condition subtype. Raw SQL text passes through unchanged, and any other Query
   * implementation throws NotImplementedException.
   */
  protected String conditionExpression(Query query) {

    if (query instanceof Query.InCondition) {
      return inCondition((Query.InCondition) query);
    }

    if (query instanceof Query.RawQuery) {
      return rawCondition((Query.RawQuery) query);
    }

    throw new NotImplementedException("Not implemented query: " + query.getClass());
  }

  /**
   * Renders one join as its keyword, the declared entity, then ON and the condition, e.g. LEFT
   * OUTER JOIN "items" AS "i" ON "i"."oid" IN (1).
   */
  protected String joinClause(Join2 join) {

    final StringBuilder sb = new StringBuilder();

    switch (join.type()) {
      case LEFT_OUTER:
        sb.append("LEFT OUTER JOIN ");
        break;
      case INNER:
        sb.append("INNER JOIN ");
        break;
      default:
        throw new IllegalArgumentException("Unknown join type: " + join.type());
    }

    sb.append(entityWithAlias(join.entity()));

    sb.append(" ON ");
    sb.append(conditionExpression(join.query()));
    return sb.toString();
  }

  /**
   * A missing FROM entity throws NullPointerException with this message. Joins follow in
   * collection order, separated by single spaces. A null or empty join collection leaves only the
   * entity.
   */
  protected String fromClause(EntityReference fromVirtualEntity, Collection<Join2> joins) {

    Objects.requireNonNull(fromVirtualEntity, "The from entity has not been provided");

    final String from = entityWithAlias(fromVirtualEntity);

    if (joins == null || joins.isEmpty()) {
      return from;
    }

    final List<String> joinList = new ArrayList<>();

    joins.forEach(virtualJoin ->
      joinList.add(joinClause(virtualJoin)));

    return from + ' ' + joinStrings(joinList, " ");
  }

  /**
   * A null condition gives null, which statementBody reads as no WHERE clause.
   */
  protected String whereExpression(Query virtualQuery) {

    if (virtualQuery == null) {
      return null;
    }

    return conditionExpression(virtualQuery);
  }

  /**
   * Null or empty sorts give null, so ORDER BY is omitted. Otherwise entries are comma-joined,
   * e.g. "total" DESC,"o"."id" ASC; an aliased return sorts by its alias alone.
   */
  protected String orderClause(Collection<SortClause> virtualSorts) {

    if (virtualSorts == null || virtualSorts.isEmpty()) {
      return null;
    }

    final List<String> sortClauses = new ArrayList<>();

    virtualSorts.forEach(sort -> {

      final StringBuilder sb = new StringBuilder();

      sb.append(returnName(sort.target()));

      sb.append(' ');

      switch (sort.order()) {
        case ASC:
          sb.append("ASC");
          break;
        case DESC:
          sb.append("DESC");
          break;
        default:
          throw new IllegalArgumentException("Unsupported sort order: " + sort.order());
      }

      sortClauses.add(sb.toString());
    });

    return joinStrings(sortClauses, ",");
  }

  protected Limit validateLimit(Limit virtualLimit) {

    if (virtualLimit == null) {
      return null;
    }

    if (virtualLimit.limit() == 0 && virtualLimit.offset() != 0) {
      throw new IllegalArgumentException("offset without limit");
    }

    return virtualLimit;
  }

  /**
   * Builds everything after the SELECT keyword, which callers prepend. WHERE and ORDER BY are
   * added only when their parts are non-null, e.g. * FROM "t" WHERE x=1 ORDER BY "t"."id" ASC.
   */
  protected String statementBody(PreparedClauses clauses) {

    final StringBuilder sb = new StringBuilder();

    sb.append(clauses.selectPart); // select part
    sb.append(" FROM ");


    sb.append(clauses.fromPart); // from part

    // where part
    if (clauses.wherePart != null) {

      sb.append(" WHERE ");
      sb.append(clauses.wherePart);
    }

    // order by part
    if (clauses.orderPart != null) {

      sb.append(" ORDER BY ");
      sb.append(clauses.orderPart);
    }

    return sb.toString();
  }

  /**
   * The default offset form appends OFFSET to the limit form. Offset 20 and limit 10 give SELECT
   * ... LIMIT 10 OFFSET 20.
   */
  protected String offsetStatement(PreparedClauses preparedClauses, Limit virtualLimit) {
    return limitStatement(preparedClauses, virtualLimit) + " OFFSET "
      + virtualLimit.offset();
  }

  protected String limitStatement(PreparedClauses preparedClauses, Limit virtualLimit) {
    return "SELECT " + statementBody(preparedClauses)
      + " LIMIT " + virtualLimit.limit();
  }

  /**
   * No Limit gives a plain SELECT; a non-zero offset goes to offsetStatement, and offset 0 goes to
   * limitStatement, so a zero limit still emits a limit clause. All clause strings are built
   * before this choice, so rendering errors surface whatever the limit.
   */
  @Override
  protected String buildSelect(
    Collection<SelectableReturn> virtualReturns,
    EntityReference fromVirtualEntity,
    Query virtualQuery,
    Collection<Join2> leftOuterJoins,
    Collection<SortClause> virtualSorts,
    Limit virtualLimit) {

    final PreparedClauses clauses = new PreparedClauses(
      virtualReturns,
      fromVirtualEntity,
      virtualQuery,
      leftOuterJoins,
      virtualSorts);

    if (virtualLimit == null) {
      return "SELECT " + statementBody(clauses);
    }

    // If there is an offset clause, use the offset statement. Otherwise, use the limit statement.
    if (virtualLimit.offset() != 0) {
      return offsetStatement(clauses, virtualLimit);
    }
    return limitStatement(clauses, virtualLimit);
  }

  /**
   * Holds the clause strings computed once per build. As an inner class, its constructor can call
   * the dialect's overridable clause methods, and statementBody and the limit wrappers read its
   * fields.
   */
  protected class PreparedClauses {

    protected final String selectPart;
    protected final String fromPart;
    protected final String wherePart;
    protected final String orderPart;

    private PreparedClauses(
      Collection<SelectableReturn> virtualReturns,
      EntityReference fromVirtualEntity,
      Query virtualQuery,
      Collection<Join2> leftOuterJoins,
      Collection<SortClause> virtualSorts) {

      this.selectPart = selectClause(virtualReturns);
      this.fromPart = fromClause(fromVirtualEntity, leftOuterJoins);
      this.wherePart = whereExpression(virtualQuery);
      this.orderPart = orderClause(virtualSorts);
    }
  }
}
