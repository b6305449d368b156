/*
 * Holds queues keyed by name in insertion order; getQueues returns a fresh list copy, and
 * setQueues adds to the existing entries rather than clearing them.
 */
package com.ralnoro.event.consumer.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.amqp.core.Queue;
import org.springframework.stereotype.Component;

@Component
public class QueueRegistry {

	private Map<String, Queue> registeredQueues = new LinkedHashMap<String,Queue>();
	
	public void addQueue(Queue queue){
		// A later queue with the same name replaces the earlier one but keeps its original
		// position in the order.
		registeredQueues.put(queue.getName(), queue);
	}
	
	public Queue getQueue(String name){
		return registeredQueues.get(name);
	}
	
	public List<Queue> getQueues(){
		return new ArrayList<Queue>(registeredQueues.values());
	}
	
	public boolean containsQueues(){
		return !registeredQueues.isEmpty();
	}
	
	public void setQueues(List<Queue> queues) {
		for(Queue queue:queues){
			addQueue(queue);
		}
	}
}
