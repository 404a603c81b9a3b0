/*
 * Stores the auxiliary service binder; it has no getter.
 */
package app.power;

import u4.IAuxiliaryService;

public class ServiceHolder {
    private IAuxiliaryService service;

    public void setService(IAuxiliaryService service) {
        this.service = service;
    }
}
