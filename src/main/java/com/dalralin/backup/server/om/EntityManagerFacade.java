/*
 * Static gateway to JPA persistence. It lazily builds one EntityManagerFactory from a Hibernate
 * XML config, optionally overriding the database credentials, and then opens a new EntityManager
 * on every call. Write operations (persist, merge, lock, refresh, remove) are sent to a per-entity
 * facade class, found in a static map by entity type and created by reflection. Read operations
 * build JPQL directly, through SelectQueryBuilder with bound QueryParameter values, or from named
 * queries. The config file, persistence unit and credentials are static settings that are read
 * only when the factory is first built, so they must be set before the first getEntityManager
 * call.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.ServiceRecord;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.facade.AgentFacade;
import com.dalralin.backup.server.om.facade.AuthorityFacade;
import com.dalralin.backup.server.om.facade.BaseOMFacade;
import com.dalralin.backup.server.om.facade.DiskSafePointerFacade;
import com.dalralin.backup.server.om.facade.GroupAgentPermissionFacade;
import com.dalralin.backup.server.om.facade.GroupFacade;
import com.dalralin.backup.server.om.facade.MergedRecoveryPointFacade;
import com.dalralin.backup.server.om.facade.RestoredFileFacade;
import com.dalralin.backup.server.om.facade.ServiceRecordFacade;
import com.dalralin.backup.server.om.facade.TaskAlertFacade;
import com.dalralin.backup.server.om.facade.TaskExecutionContextFacade;
import com.dalralin.backup.server.om.facade.TaskInstanceFacade;
import com.dalralin.backup.server.om.facade.TaskLogMessageFacade;
import com.dalralin.backup.server.om.facade.TaskScheduleFacade;
import com.dalralin.backup.server.om.facade.UserAgentPermissionFacade;
import com.dalralin.backup.server.om.facade.UserFacade;
import com.dalralin.backup.server.om.facade.VolumeFacade;
import com.dalralin.backup.server.om.query.QueryAggregator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.query.SelectQueryBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.LockModeType;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.hibernate.cfg.AnnotationConfiguration;

public class EntityManagerFacade {

	/**
	 * Stays null until the first getEntityManager call and is never rebuilt after that, so later
	 * setter calls do not change the live factory.
	 */
	private static EntityManagerFactory emf = null;
	
	/**
	 * These keys are set on the Hibernate configuration so that dbUser and dbPass replace any
	 * connection credentials in the XML file.
	 */
	private static String CONNECTION_USERNAME_KEY = "hibernate.connection.username";
	private static String CONNECTION_PASSWORD_KEY = "hibernate.connection.password";
	
	/**
	 * Maps an entity class to the facade class that handles its writes. getFacade matches keys
	 * with isAssignableFrom, so no entity class should be assignable to two keys. HashMap
	 * iteration order is unspecified, and it would decide which of the two keys wins.
	 */
	private static Map<Class<? extends BaseEntity<?>>, Class<? extends BaseOMFacade<? extends BaseEntity<?>, ?>>> facadeMap = new HashMap<Class<? extends BaseEntity<?>>, Class<? extends BaseOMFacade<? extends BaseEntity<?>, ?>>>();
	
	protected static String persistenceUnitName = "CDP-PU";
	protected static String hibernateConfFile = "hibernate.cfg.xml";
	
	/**
	 * A null value here means the username or password from the config file is kept as it is.
	 */
	protected static String dbUser = null;
	protected static String dbPass = null;
	
	static{	
		// An entity type that is not registered here, and is not a subclass of a registered type,
		// makes every write method fail in getFacade.
		facadeMap.put(DiskSafePointer.class, DiskSafePointerFacade.class);
		facadeMap.put(Agent.class, AgentFacade.class);
		facadeMap.put(User.class, UserFacade.class);
		facadeMap.put(TaskInstance.class, TaskInstanceFacade.class);
		facadeMap.put(TaskSchedule.class, TaskScheduleFacade.class);
		facadeMap.put(TaskAlert.class, TaskAlertFacade.class);
		facadeMap.put(TaskLogMessage.class, TaskLogMessageFacade.class);
		facadeMap.put(TaskExecutionContext.class, TaskExecutionContextFacade.class);
		facadeMap.put(RestoredFile.class, RestoredFileFacade.class);
		facadeMap.put(Authority.class, AuthorityFacade.class);
		facadeMap.put(MergedRecoveryPoint.class, MergedRecoveryPointFacade.class);
		facadeMap.put(ServiceRecord.class, ServiceRecordFacade.class);
		facadeMap.put(Group.class, GroupFacade.class);
		facadeMap.put(UserAgentPermission.class, UserAgentPermissionFacade.class);
		facadeMap.put(GroupAgentPermission.class, GroupAgentPermissionFacade.class);
		facadeMap.put(Volume.class, VolumeFacade.class);
	}
	
	/**
	 * Synchronized so that two threads making the first call cannot both see emf as null and build
	 * two factories. Each call returns a separate EntityManager, so entities loaded by different
	 * calls belong to different persistence contexts.
	 */
	public static synchronized EntityManager getEntityManager()
	{
		if(emf == null)
		{
			initEMF();
		}	
		return emf.createEntityManager();
	}	
	
	public static String getDBUser() {
		return dbUser;
	}

	/**
	 * Takes effect only if called before the factory is built; initEMF reads it once.
	 */
	public static void setDBUser(String user) {
		dbUser = user;
	}

	public static String getDBPass() {
		return dbPass;
	}

	public static void setDBPass(String pass) {
		dbPass = pass;
	}
	
	public static String getHibernateConfFile() {
		return hibernateConfFile;
	}

	/**
	 * The value is passed to AnnotationConfiguration.configure as a resource name when the factory
	 * is first built; changing it later has no effect.
	 */
	public static void setHibernateConfFile(String hibernateConfFileLoc) {
		hibernateConfFile = hibernateConfFileLoc;
	}

	public static String getPersistenceUnitName() {
		return persistenceUnitName;
	}

	/**
	 * Selects the persistence unit used by Persistence.createEntityManagerFactory. Like the other
	 * settings, it must be set before the first getEntityManager call.
	 */
	public static void setPersistenceUnitName(String persistenceUnit) {
		persistenceUnitName = persistenceUnit;
	}

	/**
	 * In the shown code this is called only from the synchronized getEntityManager, which keeps
	 * the null check and the assignment of emf under one lock.
	 */
	protected static void initEMF()
	{
		AnnotationConfiguration config = new AnnotationConfiguration().configure(hibernateConfFile);
		
		if(dbUser != null)
		{
			config.setProperty(CONNECTION_USERNAME_KEY, dbUser);	
		}
		
		if(dbPass != null)
		{
			config.setProperty(CONNECTION_PASSWORD_KEY, dbPass);
		}	
		
		// The whole property set from the Hibernate config, including the credential overrides, is
		// passed as the JPA override map. For matching keys these values take precedence over the
		// persistence unit's own settings.
		emf = Persistence.createEntityManagerFactory(persistenceUnitName, config.getProperties());
	}
	
	@SuppressWarnings("unchecked")
	protected static <T extends BaseEntity<U>, U> BaseOMFacade<T, U> getFacade(Class<T> entityClass){
		Class<? extends BaseOMFacade<?,?>> clazz = null;
		// Scans the map in linear order. For example, a subclass of Agent is not a key itself but
		// is assignable to the Agent key, so it resolves to AgentFacade.
		for(Class<? extends BaseEntity<?>> mappedClass : facadeMap.keySet()){
			if(mappedClass.isAssignableFrom(entityClass)){
				clazz = facadeMap.get(mappedClass);
				break;
			}
		}
		
		// An unmapped type fails here with an unchecked exception; none of the write methods catch
		// it.
		if(clazz == null){
			throw new RuntimeException("Class " + entityClass.getName() + " has not been mapped to a facade.");
		}
		
		try{
			// The facade class needs an accessible no-argument constructor. The checked reflection
			// exceptions are wrapped so that callers only have to handle PersistenceException.
			return (BaseOMFacade<T, U>)clazz.newInstance();
		}catch(InstantiationException e){
			throw new RuntimeException(e);
		}catch(IllegalAccessException e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The facade is chosen from the entity's runtime class, not from T, so a subclass instance is
	 * routed through whichever map key it is assignable to. A null entity fails with
	 * NullPointerException at getClass.
	 */
	public static <T extends BaseEntity<U>, U> void persist(T entity) throws PersistenceException{
		getFacade(entity.getClass()).persist(entity);
	}
	
	/**
	 * A null list throws NullPointerException and an empty list throws IllegalStateException, so
	 * an empty batch is an error here, not a no-op.
	 */
	public static <T extends BaseEntity<U>, U> void persistAll(List<T> entities) throws PersistenceException{
		if(entities == null){
			throw new NullPointerException();
		}else if(entities.isEmpty()){
			throw new IllegalStateException("Entity list is empty");
		}
		
		// Only the first element decides which facade handles the whole list, so every element
		// should map to the same facade.
		getFacade(entities.get(0).getClass()).persistAll(entities);
	}
	
	public static <T extends BaseEntity<U>, U> void lock(T entity, LockModeType lockMode) throws PersistenceException{
		getFacade(entity.getClass()).lock(entity, lockMode);
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends BaseEntity<U>, U> T merge(final T entity) throws PersistenceException{
		return (T) getFacade(entity.getClass()).merge(entity);
	}
	
	/**
	 * Uses the same guards as persistAll: a null list throws NullPointerException, an empty list
	 * throws IllegalStateException, and the first element picks the facade.
	 */
	public static <T extends BaseEntity<U>, U> List<T> mergeAll(List<T> entities) throws PersistenceException{
		if(entities == null){
			throw new NullPointerException();
		}else if(entities.isEmpty()){
			throw new IllegalStateException("Entity list is empty");
		}
		return getFacade(entities.get(0).getClass()).mergeAll(entities);
	}
	
	public static <T extends BaseEntity<U>, U> void refresh(T entity) throws PersistenceException{
		getFacade(entity.getClass()).refresh(entity);
	}
	
	public static <T extends BaseEntity<U>, U> void remove(T entity) throws PersistenceException{
		getFacade(entity.getClass()).remove(entity);
	}
	
	/**
	 * The facade for the entity type turns the string into the key type U, so the rules for
	 * parsing keys live in each facade. The parsed key is then passed to the Object overload.
	 */
	public static <T extends BaseEntity<U>, U> T find(Class<T> entityClass, String primaryKeyString){
		BaseOMFacade<T, U> facade = getFacade(entityClass);
		U primaryKey = facade.primaryKeyFromString(primaryKeyString);
		return find(entityClass, primaryKey);
	}
	
	/**
	 * Uses a new EntityManager, so the result is never an instance already held by some other
	 * context. JPA find returns null when no row has that key.
	 */
	public static <T extends BaseEntity<?>> T find(Class<T> entityClass, Object primaryKey) {
		return getEntityManager().find(entityClass, primaryKey);
	}
	
	/**
	 * Integer.MAX_VALUE - 1 serves as an effectively unlimited page size starting at row 0.
	 */
	public static <T extends BaseEntity<?>> List<T> findAll(Class<T> entityClass) {
		return findAll(entityClass, 0, Integer.MAX_VALUE - 1);
	}
	
	/**
	 * JPA may hand back an uninitialised proxy here, and a missing row may only show up as
	 * EntityNotFoundException when its state is first accessed.
	 */
	public static <T extends BaseEntity<?>> T getReference(Class<T> entityClass, Object primaryKey) {
		return getEntityManager().getReference(entityClass, primaryKey);
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends BaseEntity<?>> List<T> findAll(Class<T> entityClass, int firstResult, int maxResults) {
		EntityManager em = getEntityManager();
		// The entity name is built from the simple class name. This works only while each entity
		// keeps the default JPA entity name, which is its unqualified class name.
		Query q = em.createQuery("SELECT x FROM " + entityClass.getSimpleName() + " AS x");
		q.setFirstResult(firstResult);
		q.setMaxResults(maxResults);
		return q.getResultList();
	}

	/**
	 * Counts the rows matching a single parameter by setting the COUNT aggregator on the builder.
	 * The value is bound only when it is not null, so the builder is relied on to emit no named
	 * placeholder for a null-valued parameter.
	 */
	public static <T extends BaseEntity<?>> Long getEntityCount(Class<T> entityClass, QueryParameter<?> parameter){
		EntityManager em = getEntityManager();
		
		SelectQueryBuilder builder = new SelectQueryBuilder(entityClass);
		builder.setAggregator(QueryAggregator.COUNT);
		builder.addQueryParameter(parameter);
		
		Query countQuery = em.createQuery(builder.getQueryText());
		if(parameter.getValue() != null){
			countQuery.setParameter(parameter.getParameterName(), parameter.getValue());
		}
		// JPQL COUNT yields a Long, which is why this cast holds.
		return (Long)countQuery.getSingleResult();
	}

	/**
	 * Joins all the parameters with the given logical operator before counting. The parameters are
	 * iterated twice, once to build the text and once to bind, so their names must match the
	 * placeholders the builder generated.
	 */
	public static <T extends BaseEntity<?>> Long getEntityCount(Class<T> entityClass, QueryLogicalOperator operator, Collection<QueryParameter<?>> parameters){
		EntityManager em = getEntityManager();
		
		SelectQueryBuilder builder = new SelectQueryBuilder(entityClass);
		builder.setAggregator(QueryAggregator.COUNT);
		builder.setLogicalOperator(operator);
		
		for(QueryParameter<?> parameter : parameters){
			builder.addQueryParameter(parameter);
		}
		
		Query countQuery = em.createQuery(builder.getQueryText());
		for (QueryParameter<?> parameter : parameters) {
			if(parameter.getValue() != null){
				if(parameter.getValue() != null){
					countQuery.setParameter(parameter.getParameterName(),
							parameter.getValue());
				}
			}
		}
		return (Long)countQuery.getSingleResult();
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends BaseEntity<?>> List<T> findByQueryParameter(Class<T> entityClass, QueryParameter<?> query) {
		EntityManager em = getEntityManager();
		
		SelectQueryBuilder builder = new SelectQueryBuilder(entityClass);
		builder.addQueryParameter(query);
		
		Query q = em.createQuery(builder.getQueryText());
		if(query.getValue() != null){
			q.setParameter(query.getParameterName(), query.getValue());
		}
		return q.getResultList();
	}

	/**
	 * Passes a null ordering to the full overload, so the result keeps whatever order the query
	 * returns.
	 */
	public static <T extends BaseEntity<?>> List<T> findByQueryParameter(Class<T> entityClass, QueryParameter<?> parameter, int firstResult, int maxResults) {
		return findByQueryParameter(entityClass, parameter, firstResult, maxResults, null, null);
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends BaseEntity<?>> List<T> findByQueryParameter(Class<T> entityClass, QueryParameter<?> parameter, int firstResult, int maxResults, QueryOrderByType orderByType, String orderByProperty) {
		EntityManager em = getEntityManager();
		
		SelectQueryBuilder builder = new SelectQueryBuilder(entityClass);
		builder.addQueryParameter(parameter);
		
		// Ordering is applied only when both the type and the property are given; if either is
		// missing, both are ignored.
		if(orderByType != null && orderByProperty != null){
			builder.setOrderByType(orderByType);
			builder.setOrderByProperty(orderByProperty);
		}
		
		Query query = em.createQuery(builder.getQueryText());
		if(parameter.getValue() != null){
			query.setParameter(parameter.getParameterName(), parameter.getValue());
		}
		query.setFirstResult(firstResult);
		query.setMaxResults(maxResults);
		return query.getResultList();
	}
	
	/**
	 * Passes a null aggregator and null ordering to the full overload.
	 */
	public static <T extends BaseEntity<?>> List<T> findByQueryParameters(Class<T> entityClass, QueryLogicalOperator operator, Collection<QueryParameter<?>> parameters) {
		return findByQueryParameters(entityClass, operator, parameters, null, null, null);
	}
	
	public static <T extends BaseEntity<?>> List<T> findByQueryParameters(Class<T> entityClass, QueryLogicalOperator operator, Collection<QueryParameter<?>> parameters, int firstResult, int maxResults) {
		return findByQueryParameters(entityClass, operator, parameters, null, null, null, firstResult, maxResults);
	}	
	
	@SuppressWarnings("unchecked")
	public static <T extends BaseEntity<?>> List<T> findByQueryParameters(Class<T> entityClass, QueryLogicalOperator operator, Collection<QueryParameter<?>> parameters, QueryAggregator aggregator, QueryOrderByType orderByType,  String orderByProperty) {
		// Unlike the single-parameter version, this one sets the aggregator, ordering type and
		// property on the builder unconditionally, so handling their null values is left to
		// SelectQueryBuilder.
		EntityManager em = getEntityManager();
		
		SelectQueryBuilder builder = new SelectQueryBuilder(entityClass);
		builder.setAggregator(aggregator);
		builder.setLogicalOperator(operator);
		builder.setOrderByType(orderByType);
		builder.setOrderByProperty(orderByProperty);
		
		for(QueryParameter<?> parameter : parameters){
			builder.addQueryParameter(parameter);
		}
		
		Query query = em.createQuery(builder.getQueryText());
		for (QueryParameter<?> parameter : parameters) {
			if(parameter.getValue() != null){
				if(parameter.getValue() != null){
					query.setParameter(parameter.getParameterName(), parameter.getValue());
				}
			}
		}
		return query.getResultList();
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends BaseEntity<?>> List<T> findByQueryParameters(Class<T> entityClass, QueryLogicalOperator operator, Collection<QueryParameter<?>> parameters, QueryAggregator aggregator, QueryOrderByType orderByType,  String orderByProperty, int firstResult, int maxResults) {
		// Same as the overload above, with a page window added after binding: for example,
		// firstResult 20 with maxResults 10 returns rows 21 to 30 of the matching set.
		EntityManager em = getEntityManager();
		
		SelectQueryBuilder builder = new SelectQueryBuilder(entityClass);
		builder.setAggregator(aggregator);
		builder.setLogicalOperator(operator);
		builder.setOrderByType(orderByType);
		builder.setOrderByProperty(orderByProperty);
		
		for(QueryParameter<?> parameter : parameters){
			builder.addQueryParameter(parameter);
		}
		
		Query query = em.createQuery(builder.getQueryText());
		for (QueryParameter<?> parameter : parameters) {
			if(parameter.getValue() != null){
				query.setParameter(parameter.getParameterName(), parameter.getValue());
			}
		}
		query.setFirstResult(firstResult);
		query.setMaxResults(maxResults);
		return query.getResultList();
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> findByQuery(String queryString){
		Query q = getEntityManager().createQuery(queryString);
		return q.getResultList();
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> findByQuery(String queryString, int firstResult, int maxResults){
		Query q =getEntityManager().createQuery(queryString);
		q.setFirstResult(firstResult);
		q.setMaxResults(maxResults);
		return q.getResultList();
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> findByQuery(String queryString, Map<String, Object> arguments){
		Query q = getEntityManager().createQuery(queryString);
		// Each map entry is bound as a named parameter. Under JPA, a name that does not appear in
		// the query makes setParameter throw IllegalArgumentException.
		for(String name : arguments.keySet()){
			q.setParameter(name, arguments.get(name));
		}
		return q.getResultList();
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> findByQuery(String queryString, Map<String, Object> arguments, int firstResult, int maxResults){
		Query q = getEntityManager().createQuery(queryString);
		// JPA applies paging when the query runs, so it does not matter whether it is set before
		// or after binding.
		q.setFirstResult(firstResult);
		q.setMaxResults(maxResults);
		for(String name : arguments.keySet()){
			q.setParameter(name, arguments.get(name));
		}
		return q.getResultList();
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> findByNamedQuery(String queryName){
		return getEntityManager().createNamedQuery(queryName).getResultList();
	}
	 
	@SuppressWarnings("unchecked")
	public static <T> List<T> findByNamedQuery(String queryName, Map<String, Object> arguments){
		Query q = getEntityManager().createNamedQuery(queryName);
		for(String name : arguments.keySet()){
			q.setParameter(name, arguments.get(name));
		}
		return q.getResultList();
	}

	@SuppressWarnings("unchecked")
	public static <T> T getSingleResultForQuery(String queryString){
		return (T)getEntityManager().createQuery(queryString).getSingleResult();
	}

	@SuppressWarnings("unchecked")
	public static <T> T getSingleResultForQuery(String queryString, Map<String, Object> arguments){
		Query q = getEntityManager().createQuery(queryString);
		for(String name : arguments.keySet()){
			q.setParameter(name, arguments.get(name));
		}
		try{
			return (T)q.getSingleResult();
		}catch(NoResultException e){
			return null;
		}	
	}

	@SuppressWarnings("unchecked")
	public static <T extends BaseEntity<?>> T getSingleResultForQueryParameter(Class<T> entityClass, QueryParameter<?> query) {
		EntityManager em = getEntityManager();	
		
		SelectQueryBuilder builder = new SelectQueryBuilder(entityClass);
		builder.addQueryParameter(query);
		
		Query q = em.createQuery(builder.getQueryText());
		if(query.getValue() != null){
			q.setParameter(query.getParameterName(), query.getValue());
		}
		try{
			return (T)q.getSingleResult();
		}catch(NoResultException e){
			return null;
		}
		
	}	
	
	/**
	 * Looks up the agent whose hostname is the loopback literal, returning null if none is stored.
	 * Two such agents would raise NonUniqueResultException.
	 */
	public static Agent getDefaultAgent() {
		EntityManager em = getEntityManager();
		Query q = em.createQuery("SELECT x FROM Agent AS x WHERE x.hostname = :hostname");
		q.setParameter("hostname", "127.0.0.1");

		try {
			return (Agent) q.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}

	}
	
	/**
	 * Narrows the Long count to int with intValue, which keeps only the low 32 bits.
	 */
	public static int getAgentCount(){
		EntityManager em = getEntityManager();
		Query q = em.createQuery("SELECT count(*) FROM Agent ");

		try {
			Long c = (Long) q.getSingleResult();
			return c.intValue();
		} catch (NoResultException e) {
			return 0;
		}
	}
	
	/**
	 * Binds the given type to the objectTypeParm placeholder of the serviceRecord.getByObjectType
	 * named query. Returns null when no record matches and throws NonUniqueResultException when
	 * several do.
	 */
	public static ServiceRecord getSingleServiceRecordByType(long objectType){
		EntityManager em = getEntityManager();
		Query q = em.createNamedQuery("serviceRecord.getByObjectType");
		q.setParameter("objectTypeParm", objectType);
		try {
			return (ServiceRecord)q.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}

	/**
	 * Selects every User and expects exactly one. It returns null when the table is empty and
	 * throws NonUniqueResultException once a second user exists.
	 */
	public static User getDefaultUser() {
		EntityManager em = getEntityManager();
		Query q = em.createQuery("SELECT x FROM User AS x");
		try{
			return (User)q.getSingleResult();
		}catch(NoResultException e){
			return null;
		}
	}
	
}
