/*
 * Measures one node's ping and records it in the view model's shared ping state. run logs a start
 * line, awaits pingMeasurer.measurePing and logs the elapsed time. It then stores the latency in
 * pingResults, moves the node from pingMeasuringNodes to pingAttemptedNodes and appends the result
 * to allResults. Finally it asks the view model to refresh that node in the UI.
 */
package io.gardenia.android.app.subscription.ui.importscreen

import io.gardenia.android.app.subscription.domain.PingMeasurer

/**
 * Measures the ping of a single node and pushes the result into the view model.
 */
internal class PingJob(
    private val viewModel: ExpandableImportViewModel,
    private val nodeId: Long,
    private val port: Int,
    private val host: String,
    private val allResults: MutableList<PingMeasurer.PingResult>
) {
    suspend fun run() {
        viewModel.logger.logInfo(">>> СТАРТ измерения пинга для ноды $nodeId на порту $port")
        val startMs = System.currentTimeMillis()
        val result = viewModel.pingMeasurer.measurePing(nodeId, host, port)
        val elapsedMs = System.currentTimeMillis() - startMs
        viewModel.logger.logInfo("<<< ЗАВЕРШЕНО измерение для ноды $nodeId за ${elapsedMs}мс, результат: ${result.pingMs}мс")

        // Сохраняем результат пинга
        viewModel.pingResults[result.nodeId] = result.pingMs
        // The node leaves the measuring set and joins the attempted set whatever ping value came
        // back.
        viewModel.pingMeasuringNodes.remove(result.nodeId)
        viewModel.pingAttemptedNodes.add(result.nodeId)
        allResults.add(result)

        viewModel.logger.logInfo("!!! ВЫЗЫВАЮ updateNodePing для ноды ${result.nodeId}")

        viewModel.updateNodePing(result.nodeId, result.pingMs)

        viewModel.logger.logInfo("=== UI ОБНОВЛЕН для ноды ${result.nodeId}: ${result.pingMs}мс")
    }
}
