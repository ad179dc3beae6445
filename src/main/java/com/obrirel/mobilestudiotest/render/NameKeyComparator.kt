package com.obrirel.mobilestudiotest.render
