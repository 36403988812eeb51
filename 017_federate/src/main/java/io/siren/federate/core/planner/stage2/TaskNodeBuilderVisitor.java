/*
 * Turns a physical plan into a runnable TaskNode by visiting it. Each FederateScan becomes a
 * TaskNode carrying a search request built through ElasticsearchRequestBuilder, while either join
 * type stops the visit with UnsupportedOperationException. Built nodes are pushed on a deque and
 * getTaskNode expects exactly one, so only a plan made of a single scan produces a task. Each task
 * also carries a cleanup callback that releases the job's data ids and the index search locks.
 */
package io.siren.federate.core.planner.stage2;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.client.request.ElasticsearchRequest;
import io.siren.federate.core.client.request.ElasticsearchRequestBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.rewrite.ExpressionConverter;
import io.siren.federate.core.planner.job.physical.BroadcastFederateJoin;
import io.siren.federate.core.planner.job.physical.DataIdConverter;
import io.siren.federate.core.planner.job.physical.DataSignature;
import io.siren.federate.core.planner.job.physical.FederateJoin;
import io.siren.federate.core.planner.job.physical.FederateScan;
import io.siren.federate.core.planner.job.physical.FederateVisitor;
import io.siren.federate.core.planner.stage.JobIdCollector;
import io.siren.federate.core.planner.job.task.TaskNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;

public class TaskNodeBuilderVisitor implements FederateVisitor {

  private final EsContext esContext;

  private final RequestContext requestContext;

  private final JobContext jobContext;

  private final Set<DataSignature> physicalDataSignatures;

  private final Deque<TaskNode> taskNodes;


  public TaskNodeBuilderVisitor(EsContext esContext, RequestContext requestContext, JobContext jobContext, Set<DataSignature> physicalDataSignatures) {
    this.jobContext = jobContext;
    this.esContext = esContext;
    this.requestContext = requestContext;
    this.physicalDataSignatures = physicalDataSignatures;
    this.taskNodes = new ArrayDeque<>();
  }

  public TaskNode getTaskNode() {
    // The size check only runs with assertions enabled; peek returns the head, which is the last
    // node added by addFirst.
    assert taskNodes.size() == 1;
    // always the last
    return taskNodes.peek();
  }

  @Override
  public void visitUnexpected(BroadcastFederateJoin relNode) {
    throw new UnsupportedOperationException("Unexpected physical relation encountered during transposition process.");
  }

  @Override
  public void visitUnexpected(FederateJoin relNode) {
    throw new UnsupportedOperationException("Unexpected physical relation encountered during transposition process.");
  }

  @Override
  public void visitSearch(FederateScan relNode) {
    // collect the data ids referenced by the expression
    JobIdCollector dataIdCollector = new JobIdCollector();
    relNode.getExpression().accept(dataIdCollector);
    // These are the ids the expression refers to, and the cleanup callback below releases each of
    // them from the job's garbage collector.
    final Set<DataId> referencedDataIds =  dataIdCollector.getJobIds();

    // make task
    TaskNode taskNode = new TaskNode(relNode, () -> {
      // The finally block decrements the search lock count for every index of the scan, even if
      // releasing a data id throws.
      try {
        referencedDataIds.forEach(dataId -> jobContext.getGarbageCollector().release(requestContext.getJobId(), dataId));
      } finally {
        // release the search locks held on the indices
        for (String index : relNode.getIndexInfo().getIndices()) {
          jobContext.getSearchLocksRefCount().decrement(index);
        }
      }
    });
    taskNode.setJobId(requestContext.getJobId());
    // The search runs on a copy whose query is replaced by the physical expression converted to a
    // query, with its indices taken from the scan's index info.
    SearchRequest clone = esContext.getRequestFactory().copy(relNode.getSearchRequest());
    clone.source().query(ExpressionConverter.convert(relNode.getExpression()));
    final ElasticsearchRequestBuilder builder = new ElasticsearchRequestBuilder(esContext.getClient(), SearchAction.INSTANCE, clone);
    ((ElasticsearchRequest) builder.request()).indices(relNode.getIndexInfo().getIndices());
    // Data ids are attached only when the planner passed signatures, which SearchStagePlanner does
    // only when a child stage feeds a broadcast input.
    if (!this.physicalDataSignatures.isEmpty()) {
      Set<DataId> dataIds = DataIdConverter.convert(physicalDataSignatures);
      builder.setDataIds(dataIds.toArray(new DataId[] {}));
    }
    builder.setJobId(requestContext.getJobId());

    // Without a point in time on the request, the keep-alive from the index info's point-in-time
    // configuration is set; otherwise the request's existing point in time is used.
    if (((ElasticsearchRequest) builder.request()).pointInTimeBuilder() == null) {
      builder.setKeepAlive(relNode.getIndexInfo().getPointInTimeConfig().getKeepAlive());
    } else {
      builder.usePointInTime();
    }
    taskNode.setRequest(builder);
    taskNodes.addFirst(taskNode);
  }
}
