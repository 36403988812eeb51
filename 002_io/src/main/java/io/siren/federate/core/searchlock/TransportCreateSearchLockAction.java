/*
 * Broadcasts a lock request over the shards of the requested indices, choosing at most one started
 * copy per shard and spreading the choices across data nodes. shards groups the started copies by
 * node and, for each shard, takes a copy from a node holding the most copies not yet chosen. Ties
 * are broken at random or, for a preference not starting with an underscore, by a generator seeded
 * from it. On each chosen copy, shardOperation obtains a SearchContext and returns its shard
 * target and id, and newResponse then tallies the per-shard outcomes into one response.
 */
package io.siren.federate.core.searchlock;

import io.siren.federate.connector.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.TransportBroadcastAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.PlainShardIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.c;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportCreateSearchLockAction extends TransportBroadcastAction<CreateSearchLockRequest, CreateSearchLockResponse,
		CreateSearchLockRequest.CreateSearchLockShardRequest, CreateSearchLockResponse.CreateSearchLockShardResponse> {

	private final c searchJoinService;

	@Inject
	public TransportCreateSearchLockAction(ClusterService clusterService, TransportService transportService,
			ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
			c searchJoinService) {
		super(CreateSearchLockAction.NAME, clusterService, transportService, actionFilters,
				indexNameExpressionResolver, CreateSearchLockRequest::new,
				CreateSearchLockRequest.CreateSearchLockShardRequest::new, ThreadPool.Names.MANAGEMENT);
		this.searchJoinService = searchJoinService;
	}

	@Override
	protected CreateSearchLockResponse newResponse(CreateSearchLockRequest request, AtomicReferenceArray shardsResponses,
			ClusterState clusterState) {
		int successfulShards = 0;
		int failedShards = 0;
		int skippedShards = 0;
		List<CreateSearchLockResponse.CreateSearchLockShardResponse> shardResponses = new ArrayList<>();
		List<DefaultShardOperationFailedException> shardFailures = new ArrayList<>();
		// Each slot is null, a BroadcastShardOperationFailedException or a shard response, counted
		// as skipped, failed and successful respectively; the total is the number of slots.
		for (int i = 0; i < shardsResponses.length(); i++) {
			Object shardResponse = shardsResponses.get(i);
			if (shardResponse == null) {
				skippedShards++;
			} else if (shardResponse instanceof BroadcastShardOperationFailedException) {
				failedShards++;
				shardFailures.add(
						new DefaultShardOperationFailedException((BroadcastShardOperationFailedException) shardResponse));
			} else {
				successfulShards++;
				shardResponses.add((CreateSearchLockResponse.CreateSearchLockShardResponse) shardResponse);
			}
		}
		CreateSearchLockResponse rsp = new CreateSearchLockResponse(shardsResponses.length(), successfulShards, failedShards, skippedShards,
				shardFailures);
		rsp.setShardResponses(shardResponses);
		return rsp;
	}

	@Override
	protected CreateSearchLockRequest.CreateSearchLockShardRequest newShardRequest(int numShards, ShardRouting shard, CreateSearchLockRequest request) {
		return new CreateSearchLockRequest.CreateSearchLockShardRequest(shard.shardId(), request);
	}

	@Override
	protected CreateSearchLockResponse.CreateSearchLockShardResponse newShardResponse() {
		return new CreateSearchLockResponse.CreateSearchLockShardResponse();
	}

	/**
	 * Picks a copy of the shard among the nodes holding the most remaining shards, and removes it from
	 * that node's group. Returns null if no started copy exists.
	 */
	private ShardRouting pickShard(Function<Integer, Integer> rand,
			Collection<List<ShardRouting>> shardsPerNode,
			ShardId shardId) {
		ShardCandidates candidates = new ShardCandidates();
		// Each node group gives at most one candidate per shard because of the break. A larger
		// group than the current best replaces all candidates, and an equal one joins them; since
		// minGroupSize starts at 0, the first matching group always resets.
		for (List<ShardRouting> shardsInNode : shardsPerNode) {
			for(ShardRouting shardRouting : shardsInNode) {
				if (shardRouting.shardId().equals(shardId)) {
					if (candidates.minGroupSize < shardsInNode.size()) {
						candidates.reset(shardRouting, shardsInNode);						
					} else if (candidates.minGroupSize == shardsInNode.size()) {
						candidates.add(shardRouting, shardsInNode);
					}
					break;
				}
			}
		}
		// No node holds a started copy of this shard, so the caller gets an empty iterator for it.
		if (candidates.isEmpty()) {
			return null;
		}
		// Example: nodes A and B each hold copies of shards 0 and 1. For shard 0 both groups have
		// size 2, so one is drawn, say A, and A shrinks to one entry; for shard 1, B now has the
		// larger group and is chosen, so each node locks one shard.
		return candidates.pick(rand);
	}

	@Override
	protected GroupShardsIterator shards(ClusterState clusterState, CreateSearchLockRequest request, String[] concreteIndices) {
    	// Listed with no routing and no preference, so the choice among copies is made entirely
    	// below.
    	GroupShardsIterator<ShardIterator> shardIterators = clusterService
    			.operationRouting()
    			.searchShards(clusterState, concreteIndices, null, null);
    	Map<String, List<ShardRouting>> shardsPerNode = new HashMap<>(clusterState.nodes().getDataNodes().size());
    	for(ShardIterator shardIterator : shardIterators) {
    		ShardRouting shardRouting;
    		while((shardRouting = shardIterator.nextOrNull()) != null) {
    			// Only started copies become candidates; copies in any other state are left out of
    			// every node group.
    			if (shardRouting.started()) {
    				List<ShardRouting> shardRoutings = shardsPerNode.computeIfAbsent(shardRouting.currentNodeId(),
    						k -> new ArrayList<>());
    				shardRoutings.add(shardRouting);
    			}
    		}
    		shardIterator.reset();
    	}
    	Function<Integer, Integer> rand;
    	// A missing preference, or one starting with an underscore, gets a fresh random draw each
    	// time. Any other string seeds a SplittableRandom with its hashCode, so the same string
    	// and the same cluster layout give the same copies.
    	if (request.getPreference() == null || request.getPreference().startsWith("_")) {
    		rand = (from) -> ThreadLocalRandom.current().nextInt(from);
    	} else {
    		SplittableRandom splittableRandom = new SplittableRandom(request.getPreference().hashCode());
    	    rand = splittableRandom::nextInt;
    	}
    	
    	List<ShardIterator> shards = new ArrayList<>(shardIterators.size());
    	// These are the live lists: pickShard removes each chosen copy from its node's group, so
    	// later shards see the reduced sizes. The seeded generator also advances across shards, so
    	// results depend on this iteration order.
    	Collection<List<ShardRouting>> shardsGroups = shardsPerNode.values();

    	// pick one started copy per shard
    	for (ShardIterator shardIterator : shardIterators) {
    		ShardRouting shardRouting = pickShard(rand, shardsGroups, shardIterator.shardId());
    		// A shard without a started copy still gets an entry, with no copies, so every shard
    		// of the indices has a slot in the broadcast.
    		shards.add(new PlainShardIterator(shardIterator.shardId(), shardRouting == null ?
    				Collections.emptyList() : Collections.singletonList(shardRouting)));
    	}
    	
    	return new GroupShardsIterator(shards);
	}

	@Override
	protected ClusterBlockException checkGlobalBlock(ClusterState state, CreateSearchLockRequest request) {
		// Global READ blocks stop the request, and the next check applies per-index READ blocks.
		return state.blocks().globalBlockedException(ClusterBlockLevel.READ);
	}

	@Override
	protected ClusterBlockException checkRequestBlock(ClusterState state, CreateSearchLockRequest request, String[] concreteIndices) {
		return state.blocks().indicesBlockedException(ClusterBlockLevel.READ, concreteIndices);
	}

	@Override
	protected CreateSearchLockResponse.CreateSearchLockShardResponse shardOperation(CreateSearchLockRequest.CreateSearchLockShardRequest request, Task task) {
		// The returned target and id match the key and value types of the map that
		// ReleaseSearchLockRequest takes.
		SearchContext context = searchJoinService.a(request.shardId());
		return new CreateSearchLockResponse.CreateSearchLockShardResponse(request.shardId(), context.shardTarget(), context.id());
	}
	
	/**
	 * Holds the copies of one shard whose node groups are tied for the largest remaining size;
	 * minGroupSize records that shared size, the largest seen so far.
	 */
	private static class ShardCandidates {

		List<Pair<ShardRouting, List<ShardRouting>>> candidates = new ArrayList<>();
		int minGroupSize = 0;

		boolean isEmpty() {
			return candidates.isEmpty();
		}

		void reset(ShardRouting shardRouting, List<ShardRouting> group) {
			candidates.clear();
			candidates.add(new Pair<>(shardRouting, group));
			minGroupSize = group.size();
		}

		void add(ShardRouting shardRouting, List<ShardRouting> group) {
			candidates.add(new Pair<>(shardRouting, group));
		}

		ShardRouting pick(Function<Integer, Integer> rand) {
			// With a single candidate no number is drawn, so the seeded generator advances only on
			// ties.
			if (candidates.size() == 1) {
				Pair<ShardRouting, List<ShardRouting>> candidate = candidates.get(0);
				if (candidate.second().remove(candidate.first()) == false) {
					throw new IllegalArgumentException();
				}
				return candidates.get(0).first();
			}
			// Sorting by node id makes the index drawn below refer to the same node whatever order
			// the groups were scanned in.
			candidates.sort(Comparator.comparing(candidate -> candidate.first().currentNodeId()));
			// From now on always pick the same shard for the same preference
			int randomCandidate = rand.apply(candidates.size());
			Pair<ShardRouting, List<ShardRouting>> candidate = candidates.get(randomCandidate);
			// The chosen copy leaves its node's group, so that node weighs less for later shards;
			// a copy not found there raises IllegalArgumentException.
			if (candidate.second().remove(candidate.first()) == false) {
				throw new IllegalArgumentException();
			}
			return candidate.first();
		}
	}
}
