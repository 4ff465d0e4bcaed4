/*
 * Keeps an ordered list of items and passes the live list to each listener after a change. add,
 * addAll and replace insert at the front, while replaceAll appends; add and addAll skip items
 * equal to one already present. The remove methods and clear close Closable items first and log
 * any failure. They notify only when something was removed, while resetInt always notifies.
 */
package zalmeno.crypto.gui.model;

import zalmeno.desktop.Closable;
import zalmeno.desktop.Listener;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public abstract class ListHandler<T> {

	private final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);


    /**
     * OBJECTS is a raw list, and listeners receive this same instance rather than a copy, so a
     * listener that changes it changes the handler's state.
     */
    protected List OBJECTS = new ArrayList<T>();
    protected List<Listener<List<T>>> LISTENERS = new ArrayList<>();

    public void addListener(Listener<List<T>> listener){
        LISTENERS.add(listener);
    }

    public void removeListener(Listener<List<T>> listener){
        LISTENERS.remove(listener);
    }

    public void removeAllListeners(){
    	LISTENERS.clear();
    }

    public <T> void replace(T oldObject, T newObject) {
    	if(OBJECTS.remove(oldObject)){
    		OBJECTS.add(0,newObject);
            LISTENERS.forEach(listener->listener.notify(OBJECTS));
    	}
    }

    public <T> void replaceAll(List<T> oldObjects, List<T> newObjects){

    	// List.remove drops only the first matching entry of each old object; new objects are
    	// appended even if already present.
    	oldObjects.forEach(old->OBJECTS.remove(old));

    	newObjects.forEach(n->OBJECTS.add(n));

        LISTENERS.forEach(listener->listener.notify(OBJECTS));

    }

    public <T> void add(T object){
    	if(!OBJECTS.contains(object)) {
    		OBJECTS.add(0, object);
            LISTENERS.forEach(listener->listener.notify(OBJECTS));
    	}
    }

    public <T> void addAll(List<T> objects){
    	List toAdd = new ArrayList<T>();

    	// contains checks only the existing list, so an item repeated within the argument is added
    	// every time it appears.
    	objects.stream().filter(x->{if(!OBJECTS.contains(x)) return true; return false;}).forEach(x->toAdd.add(x));

    	if(toAdd.size() > 0) {
    		OBJECTS.addAll(0, toAdd);
            LISTENERS.forEach(listener->listener.notify(OBJECTS));
    	}

    }

    public <T> void remove(T object){

    	// close runs before the membership check, so an item that is not in the list is still
    	// closed.
    	if(object instanceof Closable){
    		try {
				((Closable) object).close();
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}

        if(OBJECTS.remove(object))
        	LISTENERS.forEach(listener->listener.notify(OBJECTS));
    }

    public <T> void removeAll(List<T> objects){
    	if(objects == null || objects.size() <= 0)
    		return;

    	try {
        	// Only the first element decides whether all are closed. An exception stops the loop,
        	// so later items stay unclosed, but the removal below still runs.
        	if(objects.get(0) instanceof Closable){
        		for (T object : objects) {
        			((Closable) object).close();
        		}

    		}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}

        if(OBJECTS.removeAll(objects))
        	LISTENERS.forEach(listener->listener.notify(OBJECTS));

    }

    /**
     * Returns a fresh ArrayList, so callers can change it without affecting the handler or its
     * listeners.
     */
    protected <T> List<T> getList(Class<T> clazz){
        return new ArrayList<>(OBJECTS);
    }

    public void clear(){

    	if(OBJECTS.size() <= 0)
    		return;

    	try {
        	if(OBJECTS.get(0) instanceof Closable){
        		for (Object object : OBJECTS) {
        			((Closable) object).close();
        		}

    		}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}

        OBJECTS.clear();
        LISTENERS.forEach(listener->listener.notify(OBJECTS));
    }

    protected <T> void resetInt(List<T> objects){
        OBJECTS.clear();
        OBJECTS.addAll(objects);
        LISTENERS.forEach(listener->listener.notify(OBJECTS));
    }

    public boolean contains(T item) {
		if(OBJECTS == null)
			return false;
		return OBJECTS.contains(item);
	}

}
