package com.ralnoro.event.consumer.config;

import com.ralnoro.event.consumer.EventConsumer;
import com.ralnoro.event.consumer.EventListener;
import com.ralnoro.event.consumer.QueueConfiguration;
import com.ralnoro.event.core.EventUtil;
import com.ralnoro.event.core.RegistryUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Queue;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.dsl.channel.MessageChannels;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

/**
 * BeanPostProcessor for @EventConsumer annotation. Each bean with that annotation is scanned
 * and a Queue is created and bound to an exchange.
 * 
 * Note that this post processor runs before SubscriberPostProcessor since QueueSubscriber
 * annotations require the queue to exist to be properly registered against the channel.  All
 * input to existing channels (or new channels) is handled by the SubscriberPostProcessor 
 * implementation.  This post processor only handles generation of the queue definition and binding
 * to the exchange.
 * 
 * Note about "compatibility publish".  In general, this property is used to denote that an 
 * EventPublisher will be configured to publish to the original sas.application.topic 
 * exchange in addition to the new application-specific exchanges (such as 
 * sas-analytics.application). This is NOT enabled by default.
 * 
 * To help with this, a queue is created and bound to the original exchange using the same 
 * subject-based routing key.
 */
@Service
public class QueuePostProcessor extends AbstractConsumerBeanPostProcessor implements Ordered {
	
	static final String ARG_QUEUE_TTL = "x-expires";
	static final String ARG_MESSAGE_TTL = "x-message-ttl";
	
	/**
	 * SubscriberPostProcessor orders itself relative to this value, so changing it shifts both
	 * processors.
	 */
	public static final int ORDER_VALUE = 0;

	private static final Logger logger = LoggerFactory.getLogger(QueuePostProcessor.class);
	
	@Value("${sas.event.publish.application.compatibility:false}")
	private boolean compatiblePublishing;
	
	@Autowired
	private Environment environment;
    
    public void setCompatiblePublishing(boolean compatiblePublishing){
    	this.compatiblePublishing=compatiblePublishing;
    }
	
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		EventConsumer consumer = RegistryUtil.getBeanAnnotation(bean, EventConsumer.class);
		if(consumer != null) {
			EventListener<?> listener = getEventListener(consumer, factory);
			// A consumer with no matching listener gets no queue, channel or binding.
			if(listener == null) {
				if(!consumer.ignoreIfNotFound()){
					// warn unless a missing listener is to be ignored
					logger.warn("No event listeners found that match the provided name or type.");
				}
				return bean;
			}
			
			// The queue name is generated once and passed down, so for exclusive consumers the
			// queue, its channel and its bindings all share the same UUID-suffixed name.
			registerQueue(listener, consumer, generateQueueName(consumer, bean));
			
			String address = consumer.address();
			// Only the address "sas.application" (any case) gets a second queue on the original
			// exchange. That queue has its own name and channel, and its routing keys match the
			// first queue's.
			if(compatiblePublishing && "sas.application".equalsIgnoreCase(address)){
				logger.trace("Registering queue for original sas.application.topic exchange.");
				address = "sas.application.topic";
				String queueName = generateQueueName(address, consumer.configuration().exclusive(), bean);
				registerQueue(listener, consumer, queueName, address);
			}
			
			// add subscribers in separate post processor
		}
		return bean;
	}
	

	private void registerQueue(EventListener<?> listener, EventConsumer consumer, String queueName) {
		registerQueue(listener, consumer, queueName, consumer.address());
	}
	
	private void registerQueue(EventListener<?> listener, EventConsumer consumer, String queueName, String address) {
		try {
			// Queue, channel and bindings are registered as singletons under names derived from
			// queueName. An existing bean of another type under that name is reported here, but
			// registration still goes ahead.
			Object queueBean = factory.getBean(queueName);
			if(queueBean != null && !(queueBean instanceof Queue)){
				throw new BeanNotOfRequiredTypeException(queueName, Queue.class, queueBean.getClass());
			}
		} catch (NoSuchBeanDefinitionException e) {
			// good to go -- should have a bean created
		} catch (BeansException e) {
			logger.error("Unable to register new queue bound to exchange {}", address);
		}
		
		// create output direct channel and add the subscriber
		boolean success = initializeOutputChannel(listener, consumer, factory, queueName);
		if(success) {
			Queue queue = initializeQueue(consumer, factory, queueName, address);
			if(logger.isDebugEnabled()){
				logger.debug("Adding queue {} to registry.", queue.getName());
			}
			registry.addQueue(queue);
		}
	}
	
	private Queue initializeQueue(EventConsumer consumer, DefaultListableBeanFactory factory, String queueName, String address) {
		if(logger.isDebugEnabled()) {
			logger.debug("Initializing queue '{}'", queueName);
		}
		
		QueueConfiguration configuration = consumer.configuration();
		Map<String,Object> args = processQueueArguments(configuration); 
		
		Queue queue = new Queue(queueName, configuration.durable(), configuration.exclusive(), configuration.autoDelete(), args);
		factory.registerSingleton(queueName, queue);
		
		//the "subject" attribute takes precedence; otherwise each of "subjects" gets its own binding
		String subjects[];
		// An empty "subject" counts as unset; a non-empty one overrides "subjects" entirely.
		if(!"".equals(consumer.subject())){
			subjects = new String[]{consumer.subject()};
		} else if(consumer.subjects().length > 0){
			subjects=consumer.subjects();
		} else {
			throw new IllegalStateException("The "+EventConsumer.class.getSimpleName()+" annotation requires either the 'subject' or 'subjects' attribute to be set.");
		}
		
		// Binding beans are numbered from 1 in subject order, e.g. "<queue>-binding-1",
		// "<queue>-binding-2", so bean names stay unique per queue.
		int bindingNumber=1;
		for(String subject:subjects){
			//subject specified, bind queue to exchange
			subject = environment.resolvePlaceholders(subject);
			Binding binding = new Binding(queueName, Binding.DestinationType.QUEUE, address, subject, null);
			factory.registerSingleton(queueName+"-binding-" + bindingNumber, binding);
			if(logger.isTraceEnabled()) {
				logger.trace("Initialized binding for queue '{}' to exchange '{}'. Routing key is '{}'.", queueName, address, subject);
			}
			bindingNumber++;
		}
		return queue;
	}


	private Map<String, Object> processQueueArguments(QueueConfiguration configuration) {
		Map<String, Object> args = null;

		int messageExpiry = configuration.messageExpiration();
		// A value of -1 or less leaves the argument out. Zero is a valid message TTL and is passed
		// through.
		if(messageExpiry > -1){
			args = addQueueArgument(ARG_MESSAGE_TTL, messageExpiry, args);
		}
		
		int queueExpiry = configuration.queueExpiration();
		if(queueExpiry > -1){
			// A queue TTL of zero is rejected with a warning and no "x-expires" argument is added,
			// while positive values pass through.
			if(queueExpiry == 0){
				logger.warn("An invalid queue expiration (TTL) value was specified.  The value must be greater than 0.");
			}else{
				args = addQueueArgument(ARG_QUEUE_TTL, queueExpiry, args);
			}
		}
		
		// Returns null when no TTL argument applies, and the Queue is then built with null
		// arguments.
		return args;
	}
	
	
	private Map<String,Object> addQueueArgument(String key, Object value, Map<String,Object> args){
		// The map is created lazily, so it only exists once the first argument is added.
		if(args == null){
			args = new HashMap<String,Object>(3);
		}
		args.put(key, value);
		return args;
	}


	private boolean initializeOutputChannel(EventListener<?> listener, EventConsumer consumer, DefaultListableBeanFactory factory, String queueName) {
		String channelName = createChannelName(queueName);
		if(logger.isTraceEnabled()) {
			logger.trace("Creating direct output channel '{}'", channelName);
		}
		
		// A direct channel delivers each message to one subscriber, so SubscriberPostProcessor
		// will not attach extra listeners to it.
		DirectChannel channel = MessageChannels.direct(channelName).get();
			
		// The listener is subscribed before the channel is registered, so the bean is never
		// exposed without a subscriber.
		subscribeToChannel(listener, channel, channelName);
		factory.registerSingleton(channelName, channel);
		
		// Always returns true. The queue is only registered after its channel has been created.
		return true;
	}
	
	String generateQueueName(EventConsumer consumer, Object source){
		return generateQueueName(consumer.address(), consumer.configuration().exclusive(), source);
	}

	String generateQueueName(String address, boolean exclusive, Object source) {
		// cglib-proxied classes need the parent class stored with the annotation
		Class<?> srcClass = null;
		// The class of the proxy target is used instead of the generated proxy class, so the queue
		// name stays the same whether or not the bean is proxied.
		if(AopUtils.isAopProxy(source)){
			srcClass = AopUtils.getTargetClass(source);
		} else if(ClassUtils.isCglibProxy(source)){
			srcClass = ClassUtils.getUserClass(source);
		} else {
			srcClass = source.getClass();
		}
		String name = srcClass.getName();
		//replace any periods in the class name with dashes
		name = name.replaceAll("\\.", "-");
		if(exclusive){
			name = name + "-" + UUID.randomUUID().toString();
		}
		// Queue name is address, application name and dashed class name, e.g. address
		// "sas.application" and class com.x.Foo give "sas.application.<app>.com-x-Foo". Exclusive
		// queues get a random UUID suffix, so each call returns a new name.
		return address + "." + EventUtil.getApplicationName(environment) + "." +  name;
	}

	@Override
	public int getOrder() {
		return ORDER_VALUE;
	}
}
