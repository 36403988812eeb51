/*
 * Table function whose single required parameter q is a String.
 */
package io.siren.federate.core.planner.index;

public class ScanFunction extends SearchTableFunction {
    public ScanFunction(IndexTable table) {
        super(table, builder().addParameter(String.class, "q").build());
    }
}
