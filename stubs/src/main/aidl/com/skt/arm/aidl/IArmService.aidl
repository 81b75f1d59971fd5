// Stand-in: the interface of a store's licence service, so the launcher's unused ARM path
// compiles. Nothing here serves it.
package com.skt.arm.aidl;

interface IArmService {
	int executeArm(String aid);
}
