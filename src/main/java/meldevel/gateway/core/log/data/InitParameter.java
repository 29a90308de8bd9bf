/*
 * Contract for configuring an object from one properties line.
 */
package meldevel.gateway.core.log.data;

public interface InitParameter {

    void init(String propsLine);

}
