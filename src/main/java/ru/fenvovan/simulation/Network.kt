/*
 * Solves a DC resistive network by nodal analysis: pins merged by the union-find become nodes,
 * branches join nodes into islands, and each island's first node is the zero-volt ground.
 * calculate fills a conductance matrix from branches and injections, normalises rows, eliminates
 * with partial pivoting and back-substitutes. It then checks the residual on the unscaled
 * equations and derives currents and powers. The cancelled callback is polled per branch and per
 * elimination column.
 */
package ru.fenvovan.simulation

import ru.fenvovan.domain.PinRef
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

data class Network(
    val pins: List<PinRef>,
    val union: UnionFind<PinRef>,
    val branches: List<Branch>
) {
    /**
     * Numbers islands from zero in order of first appearance among pins, joining merged-pin roots
     * across every branch with a second union-find.
     */
    fun islands(): Map<PinRef, Int> {
        val roots = pins.map { union.root(it) }.distinct()
        val graph = UnionFind(roots)
        for (branch in branches) graph.join(union.root(branch.from), union.root(branch.to))
        val islandRoots = roots.map { graph.root(it) }.distinct()
        val islandId = islandRoots.withIndex().associate { it.value to it.index }
        return pins.associateWith { islandId.getValue(graph.root(union.root(it))) }
    }

    /**
     * When every island is a single node, n is 0, nothing is solved and all voltages and the
     * residual are zero.
     */
    @Throws(NetworkException::class)
    fun calculate(
        injections: List<Triple<PinRef, PinRef, Double>> = emptyList(),
        cancelled: () -> Boolean
    ): NumericResult {
        val roots = pins.map { union.root(it) }.distinct()
        val islands = islands()
        val rootsByIsland = roots.groupBy { islands[it] }
        // The first node of every island is taken as its ground and left out of the system
        val ground = rootsByIsland.values.map { it.first() }.toSet()
        val nodes = roots.filter { it !in ground }
        val index = nodes.withIndex().associate { it.value to it.index }
        val n = nodes.size
        val matrix = Array(n) { DoubleArray(n) }
        val rhs = DoubleArray(n)
        // Returns null for ground nodes, so their stamps are skipped and their voltage reads 0.
        fun idx(pin: PinRef) = index[union.root(pin)]
        for (branch in branches) {
            if (cancelled()) throw NetworkException("cancelled")
            val i = idx(branch.from)
            val j = idx(branch.to)
            // A zero resistance gives an infinite g, which later stops the solve at the row-scale
            // check.
            val g = 1.0 / branch.resistance
            // The EMF is stamped as a current emf·g pushed into the from node and drawn from the
            // to node.
            if (i != null) { matrix[i][i] += g; rhs[i] += branch.emf * g }
            if (j != null) { matrix[j][j] += g; rhs[j] -= branch.emf * g }
            if (i != null && j != null) { matrix[i][j] -= g; matrix[j][i] -= g }
        }
        for ((plus, minus, current) in injections) {
            // Each injection adds current into plus and takes it from minus; grounded ends are
            // ignored.
            idx(plus)?.let { rhs[it] += current }
            idx(minus)?.let { rhs[it] -= current }
        }
        val originalMatrix = matrix.map { it.copyOf() }
        val originalRhs = rhs.copyOf()
        // Scale every row by its largest coefficient
        for (row in 0 until n) {
            // A row that is all zero or holds an infinity cannot be normalised, so the solve stops
            // with an exception.
            val scale = matrix[row].maxOfOrNull { abs(it) } ?: 0.0
            if (scale == 0.0 || !scale.isFinite()) throw NetworkException("Вырожденная матрица проводимостей")
            for (col in 0 until n) matrix[row][col] /= scale
            rhs[row] /= scale
        }
        // Gaussian elimination with partial pivoting
        for (col in 0 until n) {
            if (cancelled()) throw NetworkException("cancelled")
            var pivot = col
            for (row in col + 1 until n) if (abs(matrix[row][col]) > abs(matrix[pivot][col])) pivot = row
            // Rows were normalised to a largest magnitude of 1, so this threshold is roughly
            // relative to each row.
            if (abs(matrix[pivot][col]) < 1e-14) throw NetworkException("Недостаточный численный ранг сети")
            // Swaps both the row arrays and the right-hand sides so the pivot row moves to
            // position col.
            if (pivot != col) { matrix[col] = matrix[pivot].also { matrix[pivot] = matrix[col] }; val t = rhs[col]; rhs[col] = rhs[pivot]; rhs[pivot] = t }
            for (row in col + 1 until n) {
                val factor = matrix[row][col] / matrix[col][col]
                if (factor != 0.0) {
                    matrix[row][col] = 0.0
                    for (k in col + 1 until n) matrix[row][k] -= factor * matrix[col][k]
                    rhs[row] -= factor * rhs[col]
                }
            }
        }
        val voltages = DoubleArray(n)
        for (row in n - 1 downTo 0) {
            var sum = rhs[row]
            for (col in row + 1 until n) sum -= matrix[row][col] * voltages[col]
            voltages[row] = sum / matrix[row][row]
            if (!voltages[row].isFinite()) throw NetworkException("Нечисленный результат")
        }
        // Check the solution against the unscaled system
        var residual = 0.0
        for (row in 0 until n) {
            var lhs = 0.0
            // The bound grows with the sum of absolute terms, plus an absolute 1e-8, so rows of
            // any magnitude get a proportionate tolerance.
            var scale = abs(originalRhs[row])
            for (col in 0 until n) {
                lhs += originalMatrix[row][col] * voltages[col]
                scale += abs(originalMatrix[row][col] * voltages[col])
            }
            val error = abs(lhs - originalRhs[row])
            if (error > scale * 1e-8 + 1e-8) throw NetworkException("Не выполнен контроль невязки узла")
            residual = max(residual, error)
        }
        val pinVoltage = pins.associateWith { p -> idx(p)?.let { voltages[it] } ?: 0.0 }
        // associate keeps the last branch for a repeated id.
        val elementCurrent = branches.associate { branch ->
            val drop = pinVoltage.getValue(branch.from) - pinVoltage.getValue(branch.to)
            // For a source, current out of from is (emf − drop)/R; a 12 V, 2 Ω source across a 4 Ω
            // load with to grounded gives Va = 6/0.75 = 8 V and 2 A.
            branch.id to if (branch.source) (branch.emf - drop) / branch.resistance else drop / branch.resistance
        }
        // Sources get −drop·I, −16 W in that example; other branches get I²·R, 16 W for the load;
        // each source's ":loss" entry adds internal I²·R, 8 W.
        val powers = branches.associate { branch ->
            val voltage = if (branch.source) -(pinVoltage.getValue(branch.from) - pinVoltage.getValue(branch.to))
                          else elementCurrent.getValue(branch.id).pow(2)
            val current = if (branch.source) elementCurrent.getValue(branch.id) else branch.resistance
            branch.id to voltage * current
        } + branches.filter { it.source }.associate { branch ->
            (branch.id + ":loss") to elementCurrent.getValue(branch.id).pow(2) * branch.resistance
        }
        // residual is the largest absolute row error seen during the check.
        return NumericResult(pinVoltage, elementCurrent, powers, islands, residual)
    }
}
