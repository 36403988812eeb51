/*
 * Base for Calcite table functions over an ElasticsearchTable: the row type and element type
 * always come from the table, whatever arguments are passed, and subclasses differ only in their
 * declared parameter list. Parameters are declared with the nested ParametersBuilder.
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

public abstract class IndexTableFunction implements TableFunction {

    private final ElasticsearchTable table;
    public final List<FunctionParameter> parameters;

    public IndexTableFunction(final ElasticsearchTable table, final List<FunctionParameter> parameters) {
        this.table = table;
        this.parameters = parameters;
    }

    @Override
    public List<FunctionParameter> getParameters() {
        return parameters;
    }

    public ElasticsearchTable getTable() {
        return table;
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory typeFactory, List<Object> arguments) {
        return table.getRowType(typeFactory);
    }

    @Override
    public Type getElementType(List<Object> arguments) {
        return table.getElementType();
    }

    public static ParametersBuilder builder() {
        return new ParametersBuilder();
    }

    public static class ParametersBuilder {

        final List<FunctionParameter> parameters = new ArrayList<>();

        public ImmutableList<FunctionParameter> build() {
            // Copies the list, so parameters added after build do not change a list already built.
            return ImmutableList.copyOf(parameters);
        }

        public ParametersBuilder addParameter(Class<?> type, String name) {
            // Parameters added this way are required.
            return addParameter(type, name, false);
        }

        public ParametersBuilder addParameter(
                final Class<?> type,
                final String name,
                final boolean optional) {

            // The ordinal is the list size before adding, so parameters are numbered 0, 1, 2 in
            // the order they are added.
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
                    // The SQL type is derived from the Java class by whichever factory asks, at
                    // lookup time.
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
