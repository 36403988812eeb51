/*
 * A base for Calcite table functions over an ElasticsearchTable. The row type and element type
 * come from the wrapped table whatever arguments the call has, and subclasses provide the
 * parameter list. ParameterBuilder creates parameters whose ordinal is the position at which each
 * was added, so the order of addParameter calls sets the argument positions. build returns an
 * immutable copy, so later additions do not change lists that were already built.
 */
package io.siren.federate.core.planner.indexing.schema;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.FunctionParameter;
import org.apache.calcite.schema.TableFunction;

public abstract class TableFunctionBase implements TableFunction {
    private final ElasticsearchTable table;
    /**
     * Stored as given, without a copy, and also returned by getParameters.
     */
    public final List<FunctionParameter> parameters;

    public TableFunctionBase(ElasticsearchTable table, List<FunctionParameter> parameters) {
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
    public RelDataType getRowType(RelDataTypeFactory typeFactory, List<Object> arguments) {
        return table.getRowType(typeFactory);
    }

    @Override
    public Type getElementType(List<Object> arguments) {
        return table.getElementType();
    }

    public static ParameterBuilder builder() {
        return new ParameterBuilder();
    }

    public static class ParameterBuilder {
        final List<FunctionParameter> parameters = new ArrayList<>();

        public ImmutableList<FunctionParameter> build() {
            return ImmutableList.copyOf(parameters);
        }

        public ParameterBuilder addParameter(Class<?> type, String name) {
            // Parameters added through this overload are required.
            return addParameter(type, name, false);
        }

        public ParameterBuilder addParameter(final Class<?> type, final String name, final boolean optional) {
            // The ordinal is read before the add, so the first parameter gets 0, the second 1, and
            // so on.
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
                    // The Calcite type is created from the Java class each time it is asked for,
                    // using whichever factory the caller passes.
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
