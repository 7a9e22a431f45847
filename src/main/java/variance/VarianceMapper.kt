/*
 * Maps each Variance value one-to-one onto its matching VarianceKind constant.
 */
package variance

import app.types.Variance

fun Variance.toKVariance(): VarianceKind =
    when (this) {
        Variance.INVARIANT -> VarianceKind.INV
        Variance.IN_VARIANCE -> VarianceKind.IN
        Variance.OUT_VARIANCE -> VarianceKind.OUT
    }
