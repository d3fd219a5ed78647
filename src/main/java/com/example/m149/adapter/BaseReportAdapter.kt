package com.example.m149.adapter

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.example.m149.bean.GroupBean

class BaseReportAdapter : BaseProviderMultiAdapter<GroupBean>() {

    /**
     * Each provider's itemViewType (0 for groups, 1 for ads) must match the itemtype values in
     * GroupBean.
     */
    init {
        //初始化时必须添加item类型
        addItemProvider(VpsGroupProvider())
        addItemProvider(ItemAdProvider())
    }

    override fun getItemType(data: List<GroupBean>, position: Int): Int {
        //根据数据实体中的位置返回Item类型
        return data[position].itemtype
    }
}
