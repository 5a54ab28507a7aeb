/*
 * Stand-in for the host platform's facade wrapper: in-memory facades that hold what the host would
 * have stored for each unit (states, positions, keep-alives, measurements, notifications, tasks, users).
 */
package de.proveo.wwt.logic.ejb.dataIn.event.mapper

import de.proveo.wwt.datamodel.geo.GdataCache
import de.proveo.wwt.datamodel.measurement.MeasurementCache
import de.proveo.wwt.datamodel.notify.NotifyCache
import de.proveo.wwt.datamodel.use.UseCache
import de.proveo.wwt.datamodel.use.user.UseUser
import de.proveo.wwt.logic.ejb.state.CurrentStateFacadeLocal

class FacadeWrapper {
	final CurrentStateFacadeLocal currentStateFacade = new CurrentStateFacadeLocal()
	final GdataFacade gdataFacade = new GdataFacade()
	final KeepAliveOutFacade keepAliveOutFacade = new KeepAliveOutFacade()
	final MeasurementFacade measurementFacade = new MeasurementFacade()
	final NotifyFacade notifyFacade = new NotifyFacade()
	final TaskFacade taskExecutionFacade = new TaskFacade()
	final TaskFacade taskManagementFacade = new TaskFacade()
	final UseFacade useFacade = new UseFacade()

	static class GdataFacade {
		final Map<Object, GdataCache> caches = [:]

		GdataCache findCacheByUnitId(unitId) {
			caches.get(unitId)
		}
	}

	static class KeepAliveOutFacade {
		final Map<Object, Long> timestamps = [:]

		Long getLastKeepAliveTimestamp(unitId) {
			timestamps.get(unitId)
		}
	}

	static class MeasurementFacade {
		final Map<String, MeasurementCache> caches = [:]

		MeasurementCache getMeasurementCacheByUnitAndType(unitId, type) {
			caches.get(unitId + "/" + type)
		}

		void store(unitId, type, Double value) {
			caches.put(unitId + "/" + type, new MeasurementCache(value: value))
		}
	}

	static class NotifyFacade {
		final Map<String, List<NotifyCache>> caches = [:]

		List findCacheByUnitIdAndMessageId(unitId, messageId) {
			caches.get(unitId + "/" + messageId) ?: []
		}

		void store(unitId, messageId, Long createTime) {
			caches.put(unitId + "/" + messageId, [new NotifyCache(createTime: createTime)])
		}
	}

	/** Records the ids of the tasks that were finished or cancelled. */
	static class TaskFacade {
		final List<Long> taskIds = []

		void finishTask(Long taskId, context) {
			taskIds.add(taskId)
		}

		void cancelTask(Long taskId, context) {
			taskIds.add(taskId)
		}
	}

	static class UseFacade {
		final Map<Object, UseCache> caches = [:]
		final Map<Long, UseUser> users = [:]

		UseCache getCache(unitId) {
			caches.get(unitId)
		}

		UseUser getUser(Long id) {
			users.get(id)
		}

		/** Logs the user with the given key in on the unit, or logs out whoever is there when the key is null. */
		void store(unitId, String keyId) {
			if (keyId == null) {
				caches.remove(unitId)
				return
			}
			UseUser user = users.values().find { it.keyId == keyId }
			if (user == null) {
				user = new UseUser(id: users.size() + 1L, keyId: keyId)
				users.put(user.id, user)
			}
			caches.put(unitId, new UseCache(useUserId: user.id))
		}
	}
}
