package app.launcher

interface WeatherDataSource : StateValue, ValueEmitter
