package app.metadata

import proto.ProtoType
import types.SimpleType
import types.VerticalAlign

/**
 * Creates flexible types from their lower and upper bounds.
 */
interface FlexibleTypeFactory {

    /**
     * Creates a flexible type for the given type data.
     *
     * @param proto origin data
     * @param flexibleId id of the flexible type
     * @param lowerBound lower bound of the flexible type
     * @param upperBound upper bound of the flexible type
     */
    fun createFlexibleType(
        proto: ProtoType,
        flexibleId: String,
        lowerBound: VerticalAlign,
        upperBound: VerticalAlign
    ): SimpleType

    /**
     * Factory that rejects every request.
     */
    object UnsupportedFlexibleTypeFactory : FlexibleTypeFactory {
        /**
         * Every call throws IllegalArgumentException, so this factory never returns a SimpleType
         * and only fits where flexible types never occur.
         */
        override fun createFlexibleType(proto: ProtoType, flexibleId: String, lowerBound: VerticalAlign, upperBound: VerticalAlign): SimpleType {
            throw IllegalArgumentException("This method should not be used.")
        }
    }
}
