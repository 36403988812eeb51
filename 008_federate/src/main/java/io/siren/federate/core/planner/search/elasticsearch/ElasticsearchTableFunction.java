/*
 * Base for Calcite table functions that return the rows of a wrapped ElasticsearchTable. The row
 * type and element type are taken from the table and ignore the call arguments. Parameters are
 * declared with ParameterBuilder, which numbers them in the order they are added.
 */
package io.siren.federate.core.planner.search.elasticsearch;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.FunctionParameter;
import org.apache.calcite.schema.TableFunction;

public abstract class ElasticsearchTableFunction implements TableFunction {
    private final ElasticsearchTable table;
    public final List<FunctionParameter> parameters;

    public ElasticsearchTableFunction(ElasticsearchTable table, List<FunctionParameter> parameters) {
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
        return table.getRowType(typeFactory);
    }

    @Override
    public Type getElementType(List<? extends Object> arguments) {
        return table.getElementClass();
    }

    public static ParameterBuilder builder() {
        return new ParameterBuilder();
    }

    /**
     * The order of addParameter calls fixes the ordinals: the first parameter is 0, the next 1,
     * and so on. build copies the list into an ImmutableList, so later additions do not change a
     * list already built.
     */
    public static class ParameterBuilder {
        final List<FunctionParameter> parameters = new ArrayList<>();

        public ImmutableList<FunctionParameter> build() {
            return ImmutableList.copyOf(parameters);
        }

        /**
         * Parameters added through this overload are required.
         */
        public ParameterBuilder addParameter(Class<?> type, String name) {
            return addParameter(type, name, false);
        }

        public ParameterBuilder addParameter(Class<?> type, String name, boolean optional) {
            // Read before the add, so it equals the new parameter's position in the list.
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
                    // The Calcite type is created from the Java class on each call, in whichever
                    // factory is passed.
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
