/*
 * Collects the parts of a SELECT (returned columns, a default FROM entity, joined entities, a
 * condition, orderings and a limit) and hands them to the subclass's buildSql when toSql is
 * called. Entities are registered under their alias, or under their name when the alias is blank.
 * Identifiers that are not registered fall back to the default entity set by from, and these
 * lookups fail if from has not run. Conditions are made through the QueryFactory methods where,
 * whereAlias and forDialect. setQuery and join pass the builder to themselves as that factory, so
 * a condition resolves against whatever has been defined so far.
 */
package io.siren.federate.connector.jdbc.sql;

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
 * Builds SQL strings iteratively from returns, entities, joins, a query, orderings and a limit.
 *
 * <p>Multiple entities can be joined, whether by name or by an alias.
 *
 * <p>Each entity identifier can only be defined once.
 */
@NotThreadSafe
public abstract class QueryBuilder2 implements Query2.QueryFactory {

    /**
     * Plain selects are keyed by (entity identifier, column), and aliased or default-entity
     * selects by ("", name). Insertion order sets the column order passed to buildSql, and
     * replacing an existing key keeps its original position.
     */
    private final Map<Pair<String, String>, VirtualReturn> returns = new LinkedHashMap<>();

    /**
     * The default entity from from(entity), which has no alias, is not stored here.
     */
    private final Map<String, VirtualEntity> entities = new HashMap<>();

    private VirtualEntity defaultEntity = null;

    private final List<Join2> joins = new ArrayList<>();

    private Limit limitClause = null;

    private final List<Ordering> orders = new ArrayList<>();

    private Query2 query = null;

    protected QueryBuilder2() {
    }

    /**
     * Enclose an entity in a SQL statement using quotes.
     */
    public abstract String quoteEntity(String entity);

    /**
     * Enclose a column in a SQL statement using quotes.
     */
    public abstract String quoteColumn(String entity, String column);

    protected QueryBuilder2 self() {
        return this;
    }

    private VirtualEntity getDefaultEntity() {
        if (defaultEntity == null) {
            throw new IllegalArgumentException("The default entity has not yet been defined");
        }
        return defaultEntity;
    }

    private VirtualEntity getEntity(String entityIdentifier) {
        Objects.requireNonNull(entityIdentifier, "The entity identifier is empty");

        // unknown identifiers fall back to the default entity
        VirtualEntity virtualEntity = entities.getOrDefault(entityIdentifier, defaultEntity);
        if (virtualEntity == null) {
            throw new IllegalArgumentException("The entity has not been defined: " + entityIdentifier);
        }
        return virtualEntity;
    }

    public QueryBuilder2 select(String entityIdentifier, String column, String returnAlias) {
        Objects.requireNonNull(column, "The column name is empty");
        Objects.requireNonNull(returnAlias, "The return alias is empty");

        VirtualEntity virtualEntity = getEntity(entityIdentifier);

        // This shares the ("", name) keys with selectColumn. So select("u", "id", "x") followed by
        // selectColumn("x") hit the same key, and the second replaces the first.
        returns.put(Pair.of("", returnAlias), new ColumnReturn(virtualEntity, column, returnAlias));

        return self();
    }

    public QueryBuilder2 select(String entityIdentifier, String column) {
        Objects.requireNonNull(column, "The column is empty");

        VirtualEntity virtualEntity = getEntity(entityIdentifier);

        returns.put(Pair.of(entityIdentifier, column), new ColumnReturn(virtualEntity, column, null));

        return self();
    }

    public QueryBuilder2 selectColumn(String column) {
        VirtualEntity virtualEntity = getDefaultEntity();

        // Keyed by ("", column), which lets orderByAlias and whereAlias find this return by the
        // column name.
        returns.put(Pair.of("", column), new ColumnReturn(virtualEntity, column, null));

        return self();
    }

    private VirtualEntity defineEntity(String entity, String alias) {
        // For example, from("users", "u") registers under "u", while join(type, "orders", null, q)
        // registers under "orders".
        String entityIdentifier = StringUtils.isBlank(alias) ? entity : alias;

        VirtualEntity virtualEntity = new TableEntity(entity, alias);

        // putIfAbsent keeps the first entity and the exception ends the call, so a duplicate
        // identifier never replaces an earlier one.
        if (entities.putIfAbsent(entityIdentifier, virtualEntity) != null) {
            throw new IllegalArgumentException("The entity is already defined: " + alias);
        }

        return virtualEntity;
    }

    public QueryBuilder2 from(String entity, String alias) {
        if (defaultEntity != null) {
            throw new IllegalArgumentException("The entity has already been defined");
        }

        // An aliased default entity is also registered, so a later join that reuses its identifier
        // fails.
        defaultEntity = defineEntity(entity, alias);

        return self();
    }

    public QueryBuilder2 from(String entity) {
        if (defaultEntity != null) {
            throw new IllegalArgumentException("The entity has already been defined");
        }

        // the default entity without alias is not registered in the entity map
        defaultEntity = new TableEntity(entity, null);

        return self();
    }

    public QueryBuilder2 setQuery(Function<Query2.QueryFactory, Query2> query) {
        // A second call replaces the earlier query.
        this.query = query.apply(this);

        return this;
    }

    /**
     * Lookup order: an explicit select, then any registered entity, then the default entity when
     * the identifier matches its alias or name.
     */
    private VirtualReturn getReturn(String entityIdentifier, String column) {
        VirtualReturn virtualReturn = returns.get(Pair.of(entityIdentifier, column));
        if (virtualReturn == null) {
            // we assume it can be any column of a defined entity
            VirtualEntity virtualEntity = entities.get(entityIdentifier);
            if (virtualEntity != null) {
                return new ColumnReturn(virtualEntity, column, null);
            }

            // otherwise, it must be the default table/alias
            getDefaultEntity();

            // The getDefaultEntity call just before this throws if from has not run. For example,
            // after from("users"), orderBy("users", "name") matches the name here, while
            // orderBy("x", "name") throws.
            if (!entityIdentifier.equals(defaultEntity.getAlias())
                    && !entityIdentifier.equals(defaultEntity.getName())
            ) {
                throw new IllegalArgumentException("Entity/column not found " + entityIdentifier + '/' + column);
            }

            return new ColumnReturn(defaultEntity, column, null);
        }

        return virtualReturn;
    }

    public QueryBuilder2 orderBy(String entity, String column, Ordering.Direction order) {
        // The column is resolved now, so its entity or select must already be defined. Orderings
        // keep the order of the calls.
        orders.add(new OrderClause(getReturn(entity, column), order));

        return this;
    }

    private VirtualReturn getReturnByAlias(String returnAlias) {
        // Only entries keyed by ("", name) are found: aliased selects and selectColumn entries.
        VirtualReturn virtualReturn = returns.get(Pair.of("", returnAlias));
        if (virtualReturn == null) {
            throw new IllegalArgumentException("Alias return not found: " + returnAlias);
        }

        return virtualReturn;
    }

    public QueryBuilder2 orderByAlias(String returnAlias, Ordering.Direction order) {
        orders.add(new OrderClause(getReturnByAlias(returnAlias), order));

        return this;
    }

    public QueryBuilder2 join(Join2.JoinType type, String entity, String alias, Function<Query2.QueryFactory, Query2> query) {
        // The joined entity is registered before the condition function runs, so the join
        // condition can refer to it.
        VirtualEntity virtualEntity = defineEntity(entity, alias);

        joins.add(new JoinClause(type, virtualEntity, query.apply(this)));

        return self();
    }

    public QueryBuilder2 join(Join2.JoinType type, String entity, Function<Query2.QueryFactory, Query2> query) {
        return join(type, entity, null, query);
    }

    public QueryBuilder2 limit(long offset, long limit) {
        // Only one limit is allowed per builder, and limit(10) equals limit(0, 10).
        if (limitClause != null) {
            throw new IllegalArgumentException("The limit has already been defined");
        }

        this.limitClause = new OffsetLimit(offset, limit);

        return self();
    }

    public QueryBuilder2 limit(long limit) {
        return limit(0, limit);
    }

    @Override
    public Query2.BoundQuery where(String entity, String column, Object ...values) {
        return new Conditions.ValueCondition(getReturn(entity, column), values);
    }

    @Override
    public Query2.BoundQuery whereAlias(String returnAlias, Object ...values) {
        return new Conditions.ValueCondition(getReturnByAlias(returnAlias), values);
    }

    @Override
    public Query2.DialectQuery forDialect(String dialect) {
        return new Conditions.DialectQueryImpl(dialect);
    }

    protected abstract String buildSql(
            Collection<VirtualReturn> returns,
            VirtualEntity defaultEntity,
            Query2 query,
            Collection<Join2> joins,
            Collection<Ordering> orders,
            Limit limitClause
    );

    public String toSql() {
        // Passes the live collections; defaultEntity, query and limitClause are passed as null
        // when they were never set.
        return buildSql(returns.values(), defaultEntity, query, joins, orders, limitClause);
    }
}
