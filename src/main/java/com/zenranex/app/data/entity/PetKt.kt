package com.zenranex.app.data.entity
