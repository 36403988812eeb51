/*
 * Lets an index table be called as a Calcite table function. The row type and element type come
 * straight from the wrapped table, whatever the arguments, so subclasses differ only in their
 * parameter list. They build that list with the nested builder, which numbers parameters in the
 * order they are added.
 */
package io.siren.federate.core.planner.index;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.FunctionParameter;
import org.apache.calcite.schema.TableFunction;

public abstract class SearchTableFunction implements TableFunction {
    private final IndexTable table;
    public final List<FunctionParameter> parameters;

    public SearchTableFunction(IndexTable table, List<FunctionParameter> parameters) {
        this.table = table;
        this.parameters = parameters;
    }

    @Override
    public List<FunctionParameter> getParameters() {
        return parameters;
    }

    public IndexTable getTable() {
        return table;
    }

    /**
     * The arguments are ignored; the result is the table's current row type.
     */
    @Override
    public RelDataType getRowType(RelDataTypeFactory typeFactory, List<? extends Object> arguments) {
        return table.getRowType(typeFactory);
    }

    @Override
    public Type getElementType(List<? extends Object> arguments) {
        return table.getElementType();
    }

    public static ParameterListBuilder builder() {
        return new ParameterListBuilder();
    }

    public static class ParameterListBuilder {
        final List<FunctionParameter> parameters = new ArrayList<>();

        /**
         * Copies into an immutable list, so parameters added to this builder later do not reach
         * functions already built.
         */
        public ImmutableList<FunctionParameter> build() {
            return ImmutableList.copyOf(parameters);
        }

        public ParameterListBuilder addParameter(Class<?> type, String name) {
            return addParameter(type, name, false);
        }

        public ParameterListBuilder addParameter(Class<?> type, String name, boolean optional) {
            // The ordinal is the list size before the add, so the first parameter gets 0 and the
            // second gets 1. Each anonymous parameter captures its own ordinal, name, class and
            // optional flag.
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
