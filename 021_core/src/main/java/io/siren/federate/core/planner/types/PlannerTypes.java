/*
 * Type tags for planner columns: each nested class has a private constructor and only its Class
 * object is used, passed around as Class<? extends PlannerTypes>. The static helpers classify
 * these tags by identity comparison. They map each tag to a vector kind for columnar storage and,
 * for the numeric group, to an Elasticsearch numeric type. isNumericType accepts exactly the nine
 * classes that numericTypeOf maps, so a tag that passes the check never reaches the exception in
 * numericTypeOf.
 */
package io.siren.federate.core.planner.types;

import io.siren.federate.core.io.vector.VectorType;

import org.elasticsearch.index.fielddata.IndexNumericFieldData.NumericType;

public abstract class PlannerTypes {
	/**
	 * Private so the outer class can only be extended by its nested tag classes.
	 */
	private PlannerTypes(){}
	
	/**
	 * Checks run in order and any tag not matched falls through to LONG, including DoubleType,
	 * DateType, BooleanType, ByteType, HalfFloatType and SparseVectorType; FloatType shares INT
	 * with IntType.
	 */
	public static VectorType vectorTypeOf(Class<? extends PlannerTypes> clazz) {
		if(clazz == IntType.class || clazz == FloatType.class) {
			return VectorType.INT;
		}else if(clazz == ShortType.class) {
			return VectorType.SHORT;
		}else if(isBinaryType(clazz)) {
			return VectorType.BINARY;
		}else {
			return VectorType.LONG;
		}
	}
	
	/**
	 * Types that have an Elasticsearch numeric type, see {@link #numericTypeOf(Class)}
	 */
	public static boolean isNumericType(Class<? extends PlannerTypes> clazz) {
		return clazz == ShortType.class || clazz == IntType.class
				|| clazz == LongType.class || clazz == HalfFloatType.class 
				|| clazz == FloatType.class || clazz == DoubleType.class 
				|| clazz == ByteType.class || clazz == DateType.class
				|| clazz == BooleanType.class;
	}
	
	public static boolean isByteArrayType(Class<? extends PlannerTypes> clazz) {
		// BytesType is also one of the binary types, so it maps to BINARY in vectorTypeOf.
		return clazz == BytesType.class;
	}
	
	public static boolean isSparseType(Class<? extends PlannerTypes> clazz) {
		// SparseVectorType is neither numeric nor binary, so vectorTypeOf gives it LONG and
		// numericTypeOf throws for it.
		return clazz == SparseVectorType.class;
	}
	
	public static boolean isBinaryType(Class<? extends PlannerTypes> clazz) {
		
		// Includes every large binary type, so BlobType, ClobType and the other large types also
		// map to BINARY.
		return clazz == ByteArrayType.class
				|| clazz == TextType.class 
				|| clazz == GeoPointType.class
				|| clazz == BytesType.class
				|| clazz == IpType.class
				|| isLargeBinaryType(clazz);
	}
	
	/**
	 * Subset of the binary types that hold large values
	 */
	public static boolean isLargeBinaryType(Class<? extends PlannerTypes> clazz) {
		return clazz == BinaryArrayType.class
				|| clazz == BlobType.class
				|| clazz == LargeBinaryType.class
				|| clazz == ClobType.class;
	}
	
	
	public static NumericType numericTypeOf(Class<? extends PlannerTypes> clazz) {
		if(clazz == ShortType.class) {
			return NumericType.SHORT;
		}else if(clazz == IntType.class) {
			return NumericType.INT;
		}else if(clazz == LongType.class) {
			return NumericType.LONG;
		}else if(clazz == HalfFloatType.class) {
			return NumericType.HALF_FLOAT;
		}else if(clazz == FloatType.class) {
			return NumericType.FLOAT;
		}else if(clazz == DoubleType.class) {
			return NumericType.DOUBLE;
		}else if(clazz == ByteType.class) {
			return NumericType.BYTE;
		}else if(clazz == DateType.class) {
			return NumericType.DATE;
		}else if(clazz == BooleanType.class) {
			return NumericType.BOOLEAN;
		}
		// Reached for the binary and sparse tags, which isNumericType rejects.
		throw new IllegalArgumentException("Unable to get a numeric type from "+clazz);
	}
	
	//Numeric type
	public final static class ShortType extends PlannerTypes{
		private ShortType() {}
	}
	
	public final static class IntType extends PlannerTypes{
		private IntType() {}
	}
	
	public final static class LongType extends PlannerTypes{
		private LongType() {}
	}
	
	public final static class HalfFloatType extends PlannerTypes{
		private HalfFloatType() {}
	}
	
	public final static class FloatType extends PlannerTypes{
		private FloatType() {}
	}
	
	public final static class DoubleType extends PlannerTypes{
		private DoubleType() {}
	}
	
	public final static class ByteType extends PlannerTypes{
		private ByteType() {}
	}
	
	public final static class DateType extends PlannerTypes{
		private DateType() {}
	}
	
	//Binary Type
	public final static class GeoPointType extends PlannerTypes{
		private GeoPointType() {}
	}
	
	public final static class IpType extends PlannerTypes{
		private IpType() {}
	}
	
	/**
	 * Although declared among the binary tags, BooleanType is classed as numeric and maps to
	 * NumericType.BOOLEAN, while vectorTypeOf gives it LONG.
	 */
	public final static class BooleanType extends PlannerTypes{
		private BooleanType() {}
	}
	
	public final static class ByteArrayType extends PlannerTypes{
		private ByteArrayType() {}
	}
	
	public final static class TextType extends PlannerTypes{
		private TextType() {}
	}
	
	public final static class BytesType extends PlannerTypes{
		private BytesType() {}
	}
	
	public final static class BinaryArrayType extends PlannerTypes{
		private BinaryArrayType() {}
	}
	
	public final static class BlobType extends PlannerTypes{
		private BlobType() {}
	}	
	
	public final static class LargeBinaryType extends PlannerTypes{
		private LargeBinaryType() {}
	}	
	
	public final static class ClobType extends PlannerTypes{
		private ClobType() {}
	}	
	
	// Sparse vector
	public final static class SparseVectorType extends PlannerTypes{
		private SparseVectorType() {}
	}
	
}
