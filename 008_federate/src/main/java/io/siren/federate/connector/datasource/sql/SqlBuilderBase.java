/*
 * Renders the state collected by QueryBuilder2 into one SQL SELECT string, for dialects that quote
 * identifiers with a single character chosen by the subclass. buildSelect first renders every
 * clause into a SelectClauses object (select list, FROM with joins, WHERE, ORDER BY); selectBody
 * then joins them, and the limit decides whether LIMIT and OFFSET are appended. A dialect can
 * override each protected rendering step, for example to change how limits are written. String
 * literals are quoted and escaped here, while raw conditions are copied into the SQL unchanged.
 */
package io.siren.federate.connector.datasource.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

abstract class SqlBuilderBase extends QueryBuilder2 {
  private final char quoteCharacter;

  protected SqlBuilderBase(final char quoteCharacter) {
    super();
    this.quoteCharacter = quoteCharacter;
  }

  protected String quoteIdentifier(final String identifier) {
    // With '"' as the quote, orders becomes "orders". Quote characters inside the identifier are
    // doubled.
    final String quote = String.valueOf(quoteCharacter);
    return quote + identifier.replace(quote, quote + quote) + quote;
  }

  protected String entityPrefix(final VirtualEntity entity) {
    if (entity == null) {
      return "";
    }
    // The alias wins over the name, matching how entityWithAlias declares the entity: orders AS o
    // gives the prefix "o"., a name alone gives "orders"., and an entity with neither gives no
    // prefix.
    if (!StringUtils.isEmpty(entity.getAlias())) {
      return quoteIdentifier(entity.getAlias()) + ".";
    } else if (!StringUtils.isEmpty(entity.getName())) {
      return quoteIdentifier(entity.getName()) + ".";
    }
    return "";
  }

  protected String qualifiedColumn(final VirtualColumn column) {
    return entityPrefix(column.getEntity()) + quoteIdentifier(column.getName());
  }

  /**
   * Uses the quoted alias when the return has one, otherwise the qualified column.
   */
  protected String returnExpression(final VirtualReturn virtualReturn) {
    // Sorts on an aliased return refer to the alias, not to the underlying column.
    if (!StringUtils.isBlank(virtualReturn.getAlias())) {
      return quoteIdentifier(virtualReturn.getAlias());
    }
    if (virtualReturn instanceof VirtualColumn) {
      return qualifiedColumn((VirtualColumn) virtualReturn);
    }
    throw new IllegalArgumentException("Invalid query subject: " + virtualReturn);
  }

  protected String columnWithAlias(final VirtualColumn column) {
    final var columnSql = qualifiedColumn(column);
    final var alias = column.getAlias();
    // Column id on entity alias o with return alias oid renders as "o"."id" AS "oid".
    return StringUtils.isBlank(alias) ? columnSql : columnSql + " AS " + quoteIdentifier(alias);
  }

  protected String functionExpression(final VirtualFunction function) {
    throw new NotImplementedException("To do...");
  }

  protected String returnWithAlias(final VirtualReturn virtualReturn) {
    if (virtualReturn instanceof VirtualColumn) {
      return columnWithAlias((VirtualColumn) virtualReturn);
    }
    if (virtualReturn instanceof VirtualFunction) {
      return functionExpression((VirtualFunction) virtualReturn);
    }
    throw new IllegalArgumentException(
        "Unknown return type: " + virtualReturn.getClass());
  }

  private String joinStrings(final Collection<String> values, final String delimiter) {
    try (final var stringStream = values.stream()) {
      return stringStream.collect(Collectors.joining(delimiter));
    }
  }

  protected String selectList(final Collection<VirtualReturn> virtualReturns) {
    if (virtualReturns.isEmpty()) {
      // An empty list of returns selects every column.
      return "*";
    }
    final List<String> selectList = new ArrayList<>();
    virtualReturns.forEach(virtualReturn -> selectList.add(returnWithAlias(virtualReturn)));
    // Items are joined by a bare comma, as in "o"."id","o"."name".
    return joinStrings(selectList, ",");
  }

  /* From */
  protected String entityWithAlias(final VirtualEntity entity) {
    final var entityName = quoteIdentifier(entity.getName());
    if (StringUtils.isBlank(entity.getAlias())) {
      return entityName;
    }
    // "orders" with alias o renders as "orders" AS "o".
    return entityName + " AS " + quoteIdentifier(entity.getAlias());
  }

  protected String literal(final Object value) {
    if (value instanceof String) {
      // single quotes are doubled so the value cannot end the literal
      return "'" + ((String) value).replace("'", "''") + "'";
    }
    if (value instanceof Number) {
      // Numbers are written through toString, so 42 and 12.5 appear as written.
      return value.toString();
    }
    throw new NotImplementedException("Value type not supported: " + value.getClass());
  }

  protected String inExpression(final VirtualQuery.InCondition query) {
    final VirtualReturn column = query.getColumn();
    // A column is written qualified and without its alias, even if it was selected under one;
    // other returns go through returnExpression. inColumn("o", "id", 1, 2) renders "o"."id" IN
    // (1,2).
    StringBuilder sb = new StringBuilder(column instanceof VirtualColumn
        ? qualifiedColumn((VirtualColumn) column) : returnExpression(column));
    sb.append(" IN (");
    final List<String> values = new ArrayList<>();
    for (Object value : query.getValues()) {
      values.add(literal(value));
    }
    sb.append(joinStrings(values, ","));
    sb.append(")");
    return sb.toString();
  }

  protected String rawExpression(final VirtualQuery.RawQuery dialect) {
    // Copied unchanged into the statement, so any quoting inside it is the caller's job.
    return dialect.getSql();
  }

  protected String queryExpression(final VirtualQuery query) {
    if (query instanceof VirtualQuery.InCondition) {
      return inExpression((VirtualQuery.InCondition) query);
    }
    if (query instanceof VirtualQuery.RawQuery) {
      return rawExpression((VirtualQuery.RawQuery) query);
    }
    throw new NotImplementedException("Not implemented query: " + query.getClass());
  }

  protected String joinClause(final VirtualJoin join) {
    final StringBuilder sb = new StringBuilder();
    switch (join.getType()) {
      case LEFT_OUTER:
        sb.append("LEFT OUTER JOIN ");
        break;
      case INNER:
        sb.append("INNER JOIN ");
        break;
      default:
        throw new IllegalArgumentException("Unknown join type: " + join.getType());
    }
    sb.append(entityWithAlias(join.getEntity()));
    sb.append(" ON ");
    sb.append(queryExpression(join.getQuery()));
    return sb.toString();
  }

  /* From Clause */
  protected String fromClause(
      final VirtualEntity fromVirtualEntity,
      final Collection<VirtualJoin> joins) {

    // Fails when from was never called on the builder.
    Objects.requireNonNull(fromVirtualEntity, "The from entity has not been provided");
    final String fromSql = entityWithAlias(fromVirtualEntity);
    if (joins == null || joins.isEmpty()) {
      return fromSql;
    }
    final List<String> joinList = new ArrayList<>();
    joins.forEach(virtualJoin -> joinList.add(joinClause(virtualJoin)));
    // Joins follow the FROM entity in list order, separated by single spaces.
    return fromSql + " " + joinStrings(joinList, " ");
  }

  protected String whereClause(final VirtualQuery virtualQuery) {
    if (virtualQuery == null) {
      // null tells selectBody to leave out the WHERE clause.
      return null;
    }
    return queryExpression(virtualQuery);
  }

  /* Order Clause */
  protected String orderClause(final Collection<VirtualSort> virtualSorts) {
    if (virtualSorts != null && !virtualSorts.isEmpty()) {
      final List<String> sortClauses = new ArrayList<>();
      virtualSorts.forEach(sort -> {
        final StringBuilder sb = new StringBuilder();
        // Sorts use the alias when the return has one, as in ORDER BY "oid" DESC; columns without
        // an alias are qualified.
        sb.append(returnExpression(sort.getReturn()));
        sb.append(' ');
        switch (sort.getOrder()) {
          case ASC:
            sb.append("ASC");
            break;
          case DESC:
            sb.append("DESC");
            break;
          default:
            throw new IllegalArgumentException("Unsupported sort order: " + sort.getOrder());
        }
        sortClauses.add(sb.toString());
      });
      return joinStrings(sortClauses, ",");
    }
    // null tells selectBody to leave out the ORDER BY clause.
    return null;
  }

  protected VirtualLimit validateLimit(final VirtualLimit virtualLimit) {
    if (virtualLimit == null) {
      return null;
    }
    if (virtualLimit.getLimit() == 0 && virtualLimit.getOffset() != 0) {
      throw new IllegalArgumentException("offset without limit");
    }
    return virtualLimit;
  }

  /**
   * Built once per buildSelect, so every clause is rendered before the limit form is chosen. The
   * fields are protected so that dialect overrides of selectWithLimit and selectWithOffset can
   * reuse them.
   */
  protected class SelectClauses {
    protected final String selectList;
    protected final String fromClause;
    protected final String whereClause;
    protected final String orderClause;

    private SelectClauses(
        final Collection<VirtualReturn> virtualReturns,
        final VirtualEntity fromVirtualEntity,
        final VirtualQuery virtualQuery,
        final Collection<VirtualJoin> leftOuterJoins,
        final Collection<VirtualSort> virtualSorts) {
      // Clauses are rendered in this order, so any resolution or type error is thrown here, before
      // any limit handling.
      selectList = SqlBuilderBase.this.selectList(virtualReturns);
      fromClause = SqlBuilderBase.this.fromClause(fromVirtualEntity, leftOuterJoins);
      whereClause = SqlBuilderBase.this.whereClause(virtualQuery);
      orderClause = SqlBuilderBase.this.orderClause(virtualSorts);
    }
  }

  protected String selectBody(final SelectClauses clauses) {
    StringBuilder sb = new StringBuilder();
    // Produces everything after the SELECT keyword; callers add the keyword in front and the limit
    // clauses after it.
    sb.append(clauses.selectList);
    sb.append(" FROM ");
    sb.append(clauses.fromClause);
    if (clauses.whereClause != null) {
      sb.append(" WHERE ");
      sb.append(clauses.whereClause);
    }
    if (clauses.orderClause != null) {
      sb.append(" ORDER BY ");
      sb.append(clauses.orderClause);
    }
    return sb.toString();
  }
  
  /**
   * This is applied when the offset is not zero and returns a two steps query 
   * - A limit query with no offset
   * - Apply the offset at the end of the query
   */
  protected String selectWithOffset(final SelectClauses preparedClauses, final VirtualLimit virtualLimit) {
    // A limit of 10 with offset 20 gives SELECT ... LIMIT 10 OFFSET 20.
    return selectWithLimit(preparedClauses, virtualLimit) + " OFFSET " + virtualLimit.getOffset();
  }
  
  protected String selectWithLimit(final SelectClauses preparedClauses, final VirtualLimit virtualLimit) {
    return "SELECT " + selectBody(preparedClauses) + " LIMIT " + virtualLimit.getLimit();
  }
  

  @Override
  protected String buildSelect(
      final Collection<VirtualReturn> virtualReturns,
      final VirtualEntity fromVirtualEntity,
      final VirtualQuery virtualQuery,
      final Collection<VirtualJoin> leftOuterJoins,
      final Collection<VirtualSort> virtualSorts,
      final VirtualLimit virtualLimit) {
    final SelectClauses clauses = new SelectClauses(
        virtualReturns,
        fromVirtualEntity,
        virtualQuery,
        leftOuterJoins,
        virtualSorts);
    
    // Three outcomes: no limit gives no LIMIT clause, a zero offset gives LIMIT only, and any
    // other offset adds OFFSET. A limit of 0 with offset 0 still emits LIMIT 0.
    if (virtualLimit == null) {
      return "SELECT " + selectBody(clauses);
    } 
    if (virtualLimit.getOffset() != 0) {
      return selectWithOffset(clauses, virtualLimit);
    }
    return selectWithLimit(clauses, virtualLimit);
  
  }
}
