package com.ralnoro.event.consumer.config;

import com.ralnoro.event.consumer.EventListener;
import com.ralnoro.event.consumer.QueueSubscriber;
import com.ralnoro.event.core.RegistryUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Queue;
import org.springframework.beans.BeansException;
import org.springframework.core.Ordered;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.stereotype.Service;

/**
 * BeanPostProcessor for QueueSubscriber annotation. Each bean with the QueueSubscriber
 * annotation has its listener subscribed to the channel of the named queue, provided that
 * channel allows multiple consumers.
 */
@Service
public class SubscriberPostProcessor extends AbstractConsumerBeanPostProcessor implements Ordered {

	private static final Logger logger = LoggerFactory.getLogger(SubscriberPostProcessor.class);

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		QueueSubscriber subscriber = RegistryUtil.getBeanAnnotation(bean, QueueSubscriber.class);
		if(subscriber != null) {
			subscribeToQueue(subscriber);
		}
		
		return bean;
	}

	void subscribeToQueue(QueueSubscriber subscriber) {
		String queueName = subscriber.queueName();
		if(queueName != null && !queueName.isEmpty()){
			//queue should already be registered and subscribed at this point
			Queue queue = registry.getQueue(queueName);
			if(queue == null){
				logger.warn("Unable to find queue {}.  Cannot attach subscriber.", queueName);
				return;
			}
			
			//beans should have already been created for the queue, etc -- named after the queue
			String channelName = createChannelName(queueName);
			Object channel = null;
			try {
				// Expects the channel bean whose name is derived from the queue name by the same
				// createChannelName used when the queue was set up.
				channel = factory.getBean(channelName);
			} catch (BeansException e){
				logger.error("Missing channel definition for queue {}", queueName);
				return;
			}
			// Only publish-subscribe channels accept more listeners. Channels made by
			// QueuePostProcessor are direct, so those are refused here.
			if(!(channel instanceof PublishSubscribeChannel)){
				logger.warn("Cannot attach subscriber to the queue since this queue does not allow for multiple consumers.");
			} else {
				EventListener<?> listener = getEventListener(subscriber.listener(), factory);
				subscribeToChannel(listener, (PublishSubscribeChannel)channel, channelName);
			}
		}else{
			logger.warn("Empty queue name specified.  Cannot attach subscriber.");
		}
	}

	@Override
	public int getOrder() {
		//must run after the QueuePostProcessor to ensure all beans have been configured.
		return QueuePostProcessor.ORDER_VALUE + 100;
	}
}
