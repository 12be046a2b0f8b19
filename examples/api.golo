module Api

function main = |args| {
  let app = Application()
  # Port and static folder go before the first route.
  app: port(4567)
  app: staticFileLocation("examples/public")
  Application.memory(): put("total", 0)

  app: GET("/hello/:name", |request, response| -> "Hello " + request: params(":name"))

  app: GET("/total", |request, response| -> Application.memory(): get("total"): toString())

  app: POST("/total", |request, response| {
    let total = Application.memory(): get("total") + request: body(): toInt()
    Application.memory(): put("total", total)
    return total: toString()
  })

  app: PUT("/total", |request, response| {
    Application.memory(): put("total", request: body(): toInt())
    return "total set"
  })

  app: DELETE("/total", |request, response| {
    Application.memory(): put("total", 0)
    return "total cleared"
  })
}
