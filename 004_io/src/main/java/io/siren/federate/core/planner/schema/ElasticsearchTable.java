/*
 * Exposes a fixed set of Elasticsearch indices to the Calcite planner as a table. The constructor
 * turns a map from field name to mapping type into planner Java types, and fails on any type it
 * does not know. It builds the row type once as a prototype, which getRowType later replays in the
 * caller's type factory. Each row starts with four system columns, followed by the mapped fields.
 * Statistics come from a TableStatistics made by an overridable factory method. Security headers
 * are read again from the thread context each time they are asked for.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.search.context.ids.ContextIdSet;
import io.siren.federate.core.index.query.FieldDescriptor;
import io.siren.federate.core.planner.ElasticsearchContext;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeImpl;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.elasticsearch.index.mapper.NumberFieldMapper;

/**
 * Elasticsearch implementation of {@link org.apache.calcite.schema.Table}
 */
public class ElasticsearchTable extends AbstractTable {
  /**
   * Names of the system columns that addSystemFields puts at the front of every row type, ahead of
   * any mapped field.
   */
  public static final String SHARD_ID = "_shard_id";
  public static final String SEGMENT_ID = "_segment_id";
  public static final String DOC_ID = "_doc_id";
  public static final String SCORE = "_score";

  /**
   * Not final, so tests can swap it through setStatistics; every other field is fixed once the
   * constructor ends.
   */
  private TableStatistics statistics;
  private final String[] concreteIndexes;
  private final long version;
  private final ContextIdSet contextIds;
  private final ElasticsearchContext context;
  private final Collection<FieldDescriptor> projects;
  private final SecurityHeaders securityHeaders;
  private final RelProtoDataType rowType;

  public ElasticsearchTable(final ElasticsearchContext context, String[] indices, long version,
                            final ContextIdSet contextIds,
                            final Map<String, String> fieldTypes,
                            Collection<FieldDescriptor> projects) {
    this.projects = projects;
    this.context = context;
    this.concreteIndexes = indices;
    // createStatistics is called here, before version, contextIds, securityHeaders and rowType are
    // assigned, and before any subclass constructor body runs. An override must therefore rely
    // only on its parameters and not on subclass fields.
    this.statistics = createStatistics(context, concreteIndexes);
    this.version = version;
    this.contextIds = contextIds;
    this.securityHeaders = new SecurityHeaders(this.context.getThreadPool(), this.context.getClusterService(),
        this.context.getIndexNameExpressionResolver());
    // Conversion happens before the row type is built, so one field with an unsupported mapping
    // type makes the whole constructor throw IllegalArgumentException.
    final Map<String, FieldType> fieldTypeMap = toFieldTypes(fieldTypes);
    this.rowType = buildRowType(fieldTypeMap);
  }

  protected TableStatistics createStatistics(ElasticsearchContext context, String[] indices) {
    return new TableStatistics(context, indices);
  }

  public Collection<FieldDescriptor> getProjects() {
    return projects;
  }

  public ElasticsearchContext getContext() {
    return this.context;
  }

  /**
   * Resolves the headers afresh from the current thread context on every call, so the result
   * depends on the calling thread. It is null when no header or permission is present.
   */
  public Set<String> getSecurityHeaders() {
    return this.securityHeaders.getSecurityHeaders(getConcreteIndices());
  }

  public TableStatistics getStatistics() {
    return statistics;
  }

  @VisibleForTesting
  public void setStatistics(TableStatistics statistics) {
    this.statistics = statistics;
  }

  public ContextIdSet getContextIds() {
    return contextIds;
  }

  public String[] getContextIdArray() {
    return contextIds.getIds();
  }

  /**
   * Hands out a copy, so a caller that edits the returned array does not change the indices this
   * table and toString use.
   */
  public String[] getConcreteIndices() {
    return Arrays.copyOf(concreteIndexes, concreteIndexes.length);
  }
  public long getVersion() {
    return version;
  }

  /**
   * Rows are produced as Object arrays, one slot per column of the row type.
   */
  Type getJavaType() {
    return Object[].class;
  }

  /**
   * Maps an Elasticsearch mapping type name to a FieldKind class by exact, case-sensitive
   * comparison. For example, "keyword" and "string" both give STRING, and "long" gives LONG. The
   * numeric names are taken from NumberFieldMapper, so they follow its spelling. A null type
   * throws NullPointerException at the first equals call.
   */
  static protected FieldType createFieldType(String field, String type) {
    if (type.equals("keyword") || type.equals("string")) {
      return new FieldType(type, FieldKind.STRING.class);
    }
    if (type.equals(NumberFieldMapper.NumberType.LONG.typeName())) {
      return new FieldType(type, FieldKind.LONG.class);
    }
    if (type.equals(NumberFieldMapper.NumberType.INTEGER.typeName())) {
      return new FieldType(type, FieldKind.INTEGER.class);
    }
    if (type.equals(NumberFieldMapper.NumberType.DOUBLE.typeName())) {
      return new FieldType(type, FieldKind.DOUBLE.class);
    }
    if (type.equals(NumberFieldMapper.NumberType.FLOAT.typeName())) {
      return new FieldType(type, FieldKind.FLOAT.class);
    }
    if (type.equals(NumberFieldMapper.NumberType.SHORT.typeName())) {
      return new FieldType(type, FieldKind.SHORT.class);
    }
    if (type.equals(NumberFieldMapper.NumberType.HALF_FLOAT.typeName())) {
      return new FieldType(type, FieldKind.HALF_FLOAT.class);
    }
    if (type.equals(NumberFieldMapper.NumberType.BYTE.typeName())) {
      return new FieldType(type, FieldKind.BYTE.class);
    }
    if (type.equals("date")) {
      return new FieldType(type, FieldKind.DATE.class);
    }
    if (type.equals("ip")) {
      return new FieldType(type, FieldKind.IP.class);
    }
    if (type.equals("binary")) {
      return new FieldType(type, FieldKind.BINARY.class);
    }
    if (type.equals("boolean")) {
      return new FieldType(type, FieldKind.BOOLEAN.class);
    }

    // Any other name ends here. For example, field "title" with type "text" fails with "Unable to
    // project field title with unsupported type text".
    throw new IllegalArgumentException(
        String.format("Unable to project field %s with unsupported type %s", field, type));
  }

  /**
   * Fixes the order and types of the leading columns: shard id as INTEGER, segment id as SHORT,
   * doc id as INTEGER, and score as FLOAT.
   */
  void addSystemFields(RelDataTypeFactory.FieldInfoBuilder fieldInfo, RelDataTypeFactory typeFactory) {
    fieldInfo.add(SHARD_ID, typeFactory.createJavaType(FieldKind.INTEGER.class));
    fieldInfo.add(SEGMENT_ID, typeFactory.createJavaType(FieldKind.SHORT.class));
    fieldInfo.add(DOC_ID, typeFactory.createJavaType(FieldKind.INTEGER.class));
    fieldInfo.add(SCORE, typeFactory.createJavaType(FieldKind.FLOAT.class));
  }

  private static Map<String, FieldType> toFieldTypes(Map<String, String> fieldTypes) {
    Map<String, FieldType> newFieldTypes = new HashMap<>();
    // Each source key is unique because it comes from a Map, so every put adds a new entry and
    // never replaces one.
    fieldTypes.forEach((field, type) -> {
        FieldType previous = newFieldTypes.put(field, createFieldType(field, type));
    });
    return newFieldTypes;
  }

  @Override
  public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
    // The prototype was built in this table's own factory; applying it copies the same structure
    // into whichever factory the planner passes in.
    return rowType.apply( relDataTypeFactory );
  }

  private RelProtoDataType buildRowType(final Map<String, FieldType> fieldTypes) {
    // A private factory with the default type system is enough here, because the result is only
    // kept as a prototype and is re-created by getRowType.
    final RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
    final RelDataTypeFactory.FieldInfoBuilder fieldInfo = typeFactory.builder();
    addSystemFields(fieldInfo, typeFactory);
    // Iterates a HashMap, so the order of the mapped columns after the system columns follows hash
    // order, not mapping or insertion order.
    for (Map.Entry<String, FieldType> entry : fieldTypes.entrySet()) {
      Class<? extends FieldKind> plannerType = entry.getValue().getPlannerType();
      fieldInfo.add(entry.getKey(), typeFactory.createJavaType(plannerType));
    }
    return RelDataTypeImpl.proto(fieldInfo.build());
  }

  @Override
  public String toString() {
    return "ElasticsearchTable{" + Arrays.toString(getConcreteIndices()) + "}";
  }

  /**
   * Only shard, segment and doc id count here; _score is added to the row type but returns false.
   */
  public static boolean isSystemField(String field) {
    switch(field) {
      case SHARD_ID:
      case SEGMENT_ID:
      case DOC_ID:
        return true;
      default:
        return false;
    }
  }

  /**
   * Pairs the mapping type name with the planner type chosen for it. Both must be non-null, and
   * both take part in equality.
   */
  static class FieldType {

    private final String esType;
    private final Class<? extends FieldKind> plannerType;

    FieldType(String esType, Class<? extends FieldKind> plannerType) {
      this.esType = Objects.requireNonNull(esType);
      this.plannerType = Objects.requireNonNull(plannerType);
    }

    String getEsType() {
      return esType;
    }

    Class<? extends FieldKind> getPlannerType() {
      return plannerType;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      if (!Objects.equals(this.esType, ((FieldType)obj).esType)) {
        return false;
      }
      return Objects.equals(this.plannerType, ((FieldType)obj).plannerType);
    }

    @Override
    public int hashCode() {
      // Starts from the class name's hash, then folds in both fields with factor 31. Objects that
      // are equal by equals therefore share a hash.
      int hashcode = this.getClass().getName().hashCode();
      hashcode = 31 * hashcode + Objects.hash(esType, plannerType);
      return hashcode;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Statistic getStatistic() {
    // Returns the same object as getStatistics, so a table set up with setStatistics also feeds
    // that object to Calcite.
    return getStatistics();
  }
}
