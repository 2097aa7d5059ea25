/*
 * Contract for recording a service instance's registration details.
 */
package com.teldatro.knife.core.service.itf;

import com.teldatro.boot.core.entity.RegisterInfo;

public interface RegisterService {

    void register(RegisterInfo registerInfo);

}
