/*
 * Base for Calcite table functions over one ElasticsearchTable. The row type and element type come
 * straight from the table, whatever arguments are passed. The nested Builder collects function
 * parameters, numbering each by the order it was added.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.FunctionParameter;
import org.apache.calcite.schema.TableFunction;

/**
 * Base table function backed by an {@link ElasticsearchTable}.
 */
public abstract class IndexTableFunction implements TableFunction {

  private final ElasticsearchTable table;
  /**
   * Public and not copied, so a caller can reach this list directly. A list from Builder.build is
   * immutable.
   */
  public final List<FunctionParameter> parameters;

  public IndexTableFunction(final ElasticsearchTable table,
                            final List<FunctionParameter> parameters) {
    this.table = table;
    this.parameters = parameters;
  }

  public List<FunctionParameter> getParameters() {
    return parameters;
  }

  public ElasticsearchTable getTable() {
    return table;
  }

  @Override
  public RelDataType getRowType(RelDataTypeFactory typeFactory, List<? extends Object> arguments) {
    // Arguments are ignored; every call yields the table's fixed row type in the given factory.
    return table.getRowType(typeFactory);
  }

  @Override
  public Type getElementType(List<? extends Object> arguments) {
    // Always Object[], as defined by ElasticsearchTable.
    return table.getJavaType();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    final List<FunctionParameter> parameters = new ArrayList<>();

    public Builder() {
    }

    public ImmutableList<FunctionParameter> build() {
      // Returns an immutable copy, so parameters added later to this builder do not change lists
      // already built.
      return ImmutableList.copyOf(parameters);
    }

    public Builder addParameter(Class<?> type, String name) {
      return addParameter(type, name, false);
    }

    public Builder addParameter(final Class<?> type, final String name, final boolean optional) {
      // The ordinal is the list size before the add. Adding "a", "b" and "c" in that order gives
      // ordinals 0, 1 and 2.
      final int ordinal = parameters.size();
      parameters.add(new FunctionParameter() {
        @Override
        public int getOrdinal() {
          return ordinal;
        }

        @Override
        public String getName() {
          return name;
        }

        @Override
        public RelDataType getType(RelDataTypeFactory typeFactory) {
          // The parameter's type is created afresh in whichever factory asks, from the Java class
          // given when it was added.
          return typeFactory.createJavaType(type);
        }

        @Override
        public boolean isOptional() {
          return optional;
        }
      });
      return this;
    }
  }
}
