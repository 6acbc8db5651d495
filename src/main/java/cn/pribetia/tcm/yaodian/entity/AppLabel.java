package cn.pribetia.tcm.yaodian.entity;

/**
 * 标签，AppLabelData的数据项。
 */
public class AppLabel {

}
