/*
 * Collects the parts of a single SELECT statement through fluent calls, and toSql hands the
 * collected returns, FROM entity, WHERE condition, joins, sorts and limit to the subclass's
 * buildSelect. The builder also acts as the QueryFactory given to withQuery and join lambdas, so
 * conditions resolve columns against the entities defined so far. Calls must follow dependency
 * order: from comes before anything that falls back to the default entity, and an entity must be
 * defined by from or join before orderBy or inColumn names it. from and limit may each be called
 * once per builder, and the mutable state is not synchronized.
 */
package io.siren.federate.connector.datasource.sql;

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

@NotThreadSafe
public abstract class QueryBuilder2 implements VirtualQuery.QueryFactory {

  /**
   * Insertion-ordered, so the SELECT list follows call order. Keys are (entity identifier, column)
   * for select, ("", alias) for selectAliased and ("", column) for selectColumn; a repeated key
   * replaces the entry but keeps its original position.
   */
  private final Map<Pair<String, String>, VirtualReturn> selectedReturns = new LinkedHashMap<>();
  /**
   * Keyed by alias, or by name when the alias is blank. The entity given to from(entity) without
   * an alias is not stored here.
   */
  private final Map<String, VirtualEntity> entities = new HashMap<>();
  /**
   * The FROM entity; it stays null until from is called, and toSql needs it set.
   */
  private VirtualEntity defaultEntity = null;

  private final List<VirtualJoin> joins = new ArrayList<>();
  private VirtualLimit limit = null;
  private final List<VirtualSort> sorts = new ArrayList<>();
  private VirtualQuery query = null;

  protected QueryBuilder2() {
    // just provides the constructor for subclasses
  }

  /**
   * quotes the entity name, depending on the implementation
   */
  public abstract String quoteEntity(final String entity);

  /**
   * quotes the column name qualified by its entity, depending on the implementation
   */
  public abstract String quoteColumn(final String entity, final String column);

  protected QueryBuilder2 self() {
    return this;
  }

  private VirtualEntity requireDefaultEntity() {
    if (this.defaultEntity == null) {
      throw new IllegalArgumentException("The default entity has not yet been defined");
    }
    return this.defaultEntity;
  }

  private VirtualEntity resolveEntity(final String entityIdentifier) {
    // Unknown identifiers fall back to the default entity, so select("x", "id") after
    // from("orders", "o") binds id to orders. The exception occurs only when no default entity
    // exists either.
    Objects.requireNonNull(entityIdentifier, "The entity identifier is empty");
    final VirtualEntity virtualEntity = this.entities.getOrDefault(entityIdentifier,
        this.defaultEntity);
    if (virtualEntity == null) {
      throw new IllegalArgumentException("The entity has not been defined: " + entityIdentifier);
    }
    return virtualEntity;
  }

  public QueryBuilder2 selectAliased(final String entityIdentifier, final String column,
      final String returnAlias) {
    Objects.requireNonNull(column, "The column name is empty");
    Objects.requireNonNull(returnAlias, "The return alias is empty");
    final VirtualEntity virtualEntity = this.resolveEntity(entityIdentifier);
    // An aliased return is keyed by its alias alone, which lets orderByAlias and inAlias find it
    // without naming the entity.
    this.selectedReturns.put(Pair.of("", returnAlias),
        new ColumnImpl(virtualEntity, column, returnAlias));
    return self();
  }

  public QueryBuilder2 select(final String entityIdentifier, final String column) {
    Objects.requireNonNull(column, "The column is empty");
    final VirtualEntity virtualEntity = this.resolveEntity(entityIdentifier);
    this.selectedReturns.put(Pair.of(entityIdentifier, column),
        new ColumnImpl(virtualEntity, column, null));
    return self();
  }

  public QueryBuilder2 selectColumn(final String column) {
    final VirtualEntity virtualEntity = this.requireDefaultEntity();
    this.selectedReturns.put(Pair.of("", column),
        new ColumnImpl(virtualEntity, column, null));
    return self();
  }

  private VirtualEntity defineEntity(final String entity, final String alias) {
    // defineEntity("orders", "o") registers under "o", while defineEntity("orders", null)
    // registers under "orders"; a second definition under the same key is rejected.
    final String entityIdentifier = StringUtils.isBlank(alias) ? entity : alias;
    final VirtualEntity virtualEntity = new NamedEntity(entity, alias);
    if (this.entities.putIfAbsent(entityIdentifier, virtualEntity) != null) {
      throw new IllegalArgumentException("The entity is already defined: " + alias);
    }
    return virtualEntity;
  }

  public QueryBuilder2 from(final String entity, final String alias) {
    if (this.defaultEntity != null) {
      throw new IllegalArgumentException("The entity has already been defined");
    }
    this.defaultEntity = defineEntity(entity, alias);
    return self();
  }

  public QueryBuilder2 from(final String entity) {
    if (this.defaultEntity != null) {
      throw new IllegalArgumentException("The entity has already been defined");
    }
    // Unlike the two-argument form, this entity is not registered in entities, so resolveColumn
    // finds it only by comparing its name.
    this.defaultEntity = new NamedEntity(entity, null);
    return self();
  }

  public QueryBuilder2 withQuery(final Function<VirtualQuery.QueryFactory, VirtualQuery> query) {
    // The lambda runs immediately, so any column it names must already be resolvable.
    this.query = query.apply(this);
    return this;
  }

  /**
   * resolves a selected entity/column; otherwise builds a column on the defined entity, or on the
   * default entity when its name matches.
   */
  private VirtualReturn resolveColumn(final String entityIdentifier, final String column) {
    // A return that is already selected is reused, so its alias decides how a sort on it renders.
    final VirtualReturn virtualReturn = this.selectedReturns
        .get(Pair.of(entityIdentifier, column));
    // Lookup order: a selected return with the same (entity, column) key, then a registered
    // entity, then the default entity by name. After from("orders"), a sort on ("orders", "id")
    // builds a new column on orders.
    if (virtualReturn == null) {
      final VirtualEntity virtualEntity = this.entities.get(entityIdentifier);
      if (virtualEntity != null) {
        return new ColumnImpl(virtualEntity, column, null);
      } else {
        // Throws if from has not been called yet.
        this.requireDefaultEntity();
        if (entityIdentifier.equals(this.defaultEntity.getName())) {
          return new ColumnImpl(this.defaultEntity, column, null);
        }
      }
      throw new IllegalArgumentException(
          "Entity/column not found " + entityIdentifier + "/" + column);
    }
    return virtualReturn;
  }

  /**
   * support order-by entity/column
   */
  public QueryBuilder2 orderBy(final String entity, final String column,
      final VirtualSort.SortOrder2 order) {
    this.sorts.add(new VirtualSortItem(this.resolveColumn(entity, column), order));
    return this;
  }

  private VirtualReturn resolveAlias(final String returnAlias) {
    // Only entries stored under ("", name) are found here: those from selectAliased, and those
    // from selectColumn whose column equals the name.
    final VirtualReturn virtualReturn = this.selectedReturns.get(Pair.of("", returnAlias));
    if (virtualReturn == null) {
      throw new IllegalArgumentException("Alias return not found: " + returnAlias);
    }
    return virtualReturn;
  }

  public QueryBuilder2 orderByAlias(final String returnAlias,
      final VirtualSort.SortOrder2 order) {
    this.sorts.add(new VirtualSortItem(this.resolveAlias(returnAlias), order));
    return this;
  }

  public QueryBuilder2 join(final VirtualJoin.JoinType type, final String entity, final String alias,
      final Function<VirtualQuery.QueryFactory, VirtualQuery> query) {
    // The entity is registered before the condition lambda runs, so the ON condition can refer to
    // the joined alias through inColumn.
    final VirtualEntity virtualEntity = defineEntity(entity, alias);
    this.joins.add(new JoinImpl(type, virtualEntity, query.apply(this)));
    return self();
  }

  public QueryBuilder2 join(final VirtualJoin.JoinType type, final String entity,
      final Function<VirtualQuery.QueryFactory, VirtualQuery> query) {
    return join(type, entity, null, query);
  }

  public QueryBuilder2 limit(final long offset, final long limit) {
    if (this.limit != null) {
      throw new IllegalArgumentException("The limit has already been defined");
    }
    this.limit = new OffsetLimit(offset, limit);
    return self();
  }

  public QueryBuilder2 limit(final long limit) {
    // A zero offset makes SqlBuilderBase emit LIMIT without OFFSET.
    return this.limit(0, limit);
  }

  /**
   * creates a <b>in</b> query to be used in joins and where conditions
   * 
   */
  @Override
  public VirtualQuery.InCondition inColumn(final String entity, final String column, final Object... values) {
    // Resolves through resolveColumn, so the condition reuses a selected return when that (entity,
    // column) pair was selected.
    return new QueryImpls.InQueryImpl(resolveColumn(entity, column), values);
  }

  /**
   * creates a <b>in</b> query to be used in joins and where conditions
   * 
   */
  @Override
  public VirtualQuery.InCondition inAlias(final String returnAlias, final Object... values) {
    return new QueryImpls.InQueryImpl(resolveAlias(returnAlias), values);
  }

  /**
   * creates a raw query to be used in joins and where conditions
   * 
   */
  @Override
  public VirtualQuery.RawQuery raw(final String sql) {
    return new QueryImpls.RawQueryImpl(sql);
  }

  protected abstract String buildSelect(
      final Collection<VirtualReturn> virtualReturns,
      final VirtualEntity fromVirtualEntity,
      final VirtualQuery virtualQuery,
      final Collection<VirtualJoin> leftOuterJoins,
      final Collection<VirtualSort> virtualSorts,
      final VirtualLimit virtualLimit);

  public String toSql() {
    // Passes the live collections instead of copies. SqlBuilderBase rejects a null FROM entity, so
    // from must have been called before this.
    return buildSelect(this.selectedReturns.values(), this.defaultEntity, this.query, this.joins,
        this.sorts, this.limit);
  }
}
