// Stand-in for the Huawei HMS SDK class com.huawei.hms.aaid.entity.AAIDResult, which no registry
// serves; the app reads none of its members.
package com.huawei.hms.aaid.entity;

public class AAIDResult {
}
