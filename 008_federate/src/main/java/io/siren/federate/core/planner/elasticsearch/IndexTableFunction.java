package io.siren.federate.core.planner.elasticsearch;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.FunctionParameter;
import org.apache.calcite.schema.TableFunction;

/**
 * Table function backed by an IndexTable. Row type and element type come from the table whatever
 * the arguments.
 */
public abstract class IndexTableFunction implements org.apache.calcite.schema.TableFunction {
    private final IndexTable table;
    public final List<org.apache.calcite.schema.FunctionParameter> parameters;

    public IndexTableFunction(IndexTable table, List<FunctionParameter> parameters) {
        this.table = table;
        this.parameters = parameters;
    }

    @Override
    public List<FunctionParameter> getParameters() {
        return this.parameters;
    }

    public IndexTable getTable() {
        return this.table;
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory typeFactory,
                                  List<? extends Object> arguments) {
        // Arguments are ignored, so every call yields the same row type.
        return table.getRowType(typeFactory);
    }

    @Override
    public Type getElementType(List<? extends Object> arguments) {
        return table.getElementClass();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * builder class for the function parameters.
     */
    public static class Builder {
        final List<FunctionParameter> paramList = new ArrayList<>();

        public Builder() {
        }

        /**
         * builds an immutable copy of the added parameters.
         * @return List of FunctionParameter objects.
         */
        public ImmutableList<FunctionParameter> build() {
            // Copies the list, so later addParameter calls leave lists already built unchanged.
            return ImmutableList.copyOf(paramList);
        }

        /**
         * adds a mandatory parameter.
         * @param type Java type of the parameter
         * @param name name of the parameter
         * @return chained builder object
         */
        public Builder addParameter(final Class<?> type, final String name) {
            return addParameter(type, name, false);
        }

        /**
         * adds a parameter.
         * @param type Java type of the parameter
         * @param name name of the parameter
         * @param optional whether the parameter is optional
         * @return chained builder object
         */
        public Builder addParameter(final Class<?> type,
                                    final String name,
                                    final boolean optional) {
            // The ordinal is the list size before adding, so parameters are numbered 0, 1, 2… in
            // the order they are added.
            final int ordinal = this.paramList.size();
            paramList.add(new FunctionParameter() {
                public int getOrdinal() {
                    return ordinal;
                }

                public String getName() {
                    return name;
                }

                public RelDataType getType(RelDataTypeFactory typeFactory) {
                    // The Java type is resolved against whichever factory is passed at call time,
                    // not at build time.
                    return typeFactory.createJavaType(type);
                }

                public boolean isOptional() {
                    return optional;
                }
            });
            return this;
        }
    }
}
