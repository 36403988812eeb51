/*
 * Collects the parts of one SELECT through chained calls and hands them to the dialect's
 * buildSelect in build. The FROM entity should be set first, because column, join and condition
 * calls resolve entity identifiers against it and against the registered entities at call time.
 * Returns keep insertion order, while joins and sorts keep call order. The builder also serves as
 * the Query.QueryFactory passed to where and join lambdas.
 */
package io.siren.federate.connector.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds mutable maps and lists with no synchronization.
 */
@NotThreadSafe
public abstract class SqlQueryBuilder implements Query.QueryFactory {

  // <entity identifier or empty string, column name or return alias>
  private final Map<Pair<String, String>, SelectableReturn> returnMap = new LinkedHashMap<>();
  /**
   * Entities registered by fromAliased and join, keyed by alias when non-blank, otherwise by name.
   * The from method does not add its entity here.
   */
  private final Map<String, EntityReference> entities = new HashMap<>();
  private EntityReference defaultEntity = null;
  private final List<Join2> joins = new ArrayList<>();
  private Limit limitClause = null;
  private final List<SortClause> sortClauses = new ArrayList<>();

  private Query whereClause = null;

  protected SqlQueryBuilder() {

  }

  /**
   * Public quoting helpers; build does not call them.
   */
  public abstract String quoteEntity(String entity);

  public abstract String quoteColumn(String entity, String column);

  protected SqlQueryBuilder self() {
    return this;
  }

  private EntityReference requireDefaultEntity() {
    if (defaultEntity == null) {
      throw new IllegalArgumentException("The default entity has not yet been defined");
    }

    return defaultEntity;
  }

  /**
   * A null identifier throws NullPointerException. An unknown identifier falls back to the default
   * entity, so after from("t"), addColumn("x", "c") binds c to t. It throws only when no default
   * exists either.
   */
  private EntityReference findEntity(String entityIdentifier) {

    Objects.requireNonNull(entityIdentifier, "The entity identifier is empty");

    final EntityReference virtualEntity = entities.getOrDefault(entityIdentifier, defaultEntity);

    if (virtualEntity == null) {
      throw new IllegalArgumentException("The entity has not been defined: " + entityIdentifier);
    }

    return virtualEntity;
  }

  /**
   * Stores the column under key ("", alias), the same namespace addDefaultColumn uses. A later
   * call with the same key replaces the earlier return but keeps its select-list position.
   */
  public SqlQueryBuilder addColumnAlias(String entityIdentifier, String column, String returnAlias) {

    Objects.requireNonNull(column, "The column name is empty");
    Objects.requireNonNull(returnAlias, "The return alias is empty");

    final EntityReference virtualEntity = findEntity(entityIdentifier);
    returnMap.put(Pair.of("", returnAlias), new ColumnRef(virtualEntity, column,returnAlias));

    return self();
  }

  /**
   * The key uses the identifier as passed, not the resolved entity, so resolveColumn finds this
   * column only through that same identifier.
   */
  public SqlQueryBuilder addColumn(String entityIdentifier, String column) {

    Objects.requireNonNull(column, "The column is empty");
    final EntityReference virtualEntity = findEntity(entityIdentifier);
    returnMap.put(Pair.of(entityIdentifier, column), new ColumnRef(virtualEntity, column, null));

    return self();
  }

  public SqlQueryBuilder addDefaultColumn(String column) {

    final EntityReference virtualEntity = requireDefaultEntity();
    returnMap.put(Pair.of("", column), new ColumnRef(virtualEntity, column, null));

    return self();
  }

  /**
   * Registers under the alias when it is non-blank, otherwise under the entity name. A second
   * entity with the same identifier throws, so self-joins need distinct aliases.
   */
  private EntityReference registerEntity(String entity, String alias) {

    final String entityIdentifier = StringUtils.isBlank(alias) ? entity : alias;

    final EntityReference virtualEntity = new EntityImpl(entity, alias);

    if (entities.putIfAbsent(entityIdentifier, virtualEntity) != null) {
      throw new IllegalArgumentException("The entity is already defined: " + alias);
    }

    return virtualEntity;
  }

  /**
   * Only one FROM entity is allowed. Unlike from, this also registers the entity, so its alias
   * works as an identifier.
   */
  public SqlQueryBuilder fromAliased(String entity, String alias) {

    if (defaultEntity != null) {
      throw new IllegalArgumentException("The entity has already been defined");
    }

    defaultEntity = registerEntity(entity, alias);

    return self();
  }

  public SqlQueryBuilder from(String entity) {

    if (defaultEntity != null) {
      throw new IllegalArgumentException("The entity has already been defined");
    }

    defaultEntity = new EntityImpl(entity, null);

    return self();
  }

  /**
   * Runs the lambda at once, so the columns and aliases it names must already be added. A second
   * call replaces the earlier condition.
   */
  public SqlQueryBuilder where(Function<Query.QueryFactory, Query> query) {

    whereClause = query.apply(this);
    return this;
  }

  /**
   * An added return keyed by (identifier, column) wins and keeps its alias. Otherwise a registered
   * entity yields a new unaliased column. Otherwise the identifier must equal the default entity's
   * name, so after from("t"), ("t", "c") gives column c on t.
   */
  private SelectableReturn resolveColumn(String entityIdentifier, String column) {

    final SelectableReturn virtualReturn = returnMap.get(Pair.of(entityIdentifier, column));

    if (virtualReturn == null) {

      final EntityReference virtualEntity = entities.get(entityIdentifier);

      if (virtualEntity != null) {
        return new ColumnRef(virtualEntity, column, null);
      } else {

        requireDefaultEntity();

        if (entityIdentifier.equals(defaultEntity.name()) ||
          entityIdentifier.equals(defaultEntity.name())) {
          return new ColumnRef(defaultEntity, column, null);
        }
      }

      throw new IllegalArgumentException("Entity/column not found "
        + entityIdentifier + '/' + column);
    }

    return virtualReturn;
  }

  /**
   * Sorts are appended, so call order becomes ORDER BY order.
   */
  public SqlQueryBuilder orderByColumn(String entity, String column, SortClause.SortOrder2 order) {
    sortClauses.add(new SortImpl(resolveColumn(entity, column), order));
    return this;
  }

  /**
   * Looks only at empty-entity keys, which addColumnAlias and addDefaultColumn fill.
   */
  private SelectableReturn resolveAlias(String returnAlias) {
    final SelectableReturn virtualReturn = returnMap.get(Pair.of("", returnAlias));

    if (virtualReturn == null) {
      throw new IllegalArgumentException("Alias return not found: " + returnAlias);
    }

    return virtualReturn;
  }

  public SqlQueryBuilder orderByAlias(String returnAlias, SortClause.SortOrder2 order) {
    sortClauses.add(new SortImpl(resolveAlias(returnAlias), order));
    return this;
  }

  /**
   * The entity is registered before the condition lambda runs, so the condition can name the
   * joined entity.
   */
  public SqlQueryBuilder join(Join2.JoinType type, String entity, String alias, Function<Query.QueryFactory, Query> query) {

    final EntityReference virtualEntity = registerEntity(entity, alias);
    joins.add(new JoinImpl(type, virtualEntity, query.apply(this)));

    return self();
  }

  public SqlQueryBuilder join(Join2.JoinType type, String entity, Function<Query.QueryFactory, Query> query) {
    return join(type, entity, null, query);
  }

  /**
   * Allowed once. Calling limit(n) sets offset 0, which the dialect renders without OFFSET.
   */
  public SqlQueryBuilder limitOffset(long offset, long limit) {
    if (limitClause != null) {
      throw new IllegalArgumentException("The limit has already been defined");
    }

    limitClause = new OffsetLimit(offset, limit);

    return self();
  }

  public SqlQueryBuilder limit(long limit) {
    return limitOffset(0, limit);
  }

  @Override
  public Query.InCondition inColumn(String entity, String column, Object... values) {
    return new QueryImpls.InConditionImpl(resolveColumn(entity, column), values);
  }

  @Override
  public Query.InCondition inAlias(String returnAlias, Object... values) {
    return new QueryImpls.InConditionImpl(resolveAlias(returnAlias), values);
  }

  @Override
  public Query.RawQuery raw(String sql) {
    return new QueryImpls.RawQueryImpl(sql);
  }

  protected abstract String buildSelect(
    Collection<SelectableReturn> virtualReturns,
    EntityReference fromVirtualEntity,
    Query virtualQuery,
    Collection<Join2> leftOuterJoins,
    Collection<SortClause> virtualSorts,
    Limit virtualLimit);

  /**
   * Resets nothing and passes the live collections, so calls made after build add to the same
   * query.
   */
  public String build() {
    return buildSelect(returnMap.values(),
      defaultEntity,
      whereClause,
      joins,
      sortClauses,
      limitClause);
  }
}
